/*
 * Submits login through the controller and applies the update on the Swing event thread before
 * re-rendering the window.
 */
package com.velvitix.windows.app.ui.legacy

import com.velvitix.windows.app.ui.controller.WindowsAuthUiState
import javax.swing.JDialog
import javax.swing.SwingUtilities

internal suspend fun WindowsLegacyDesktopWindow.submitLogin(
    auth: WindowsAuthUiState,
    dialog: JDialog,
    renderAuth: () -> Unit
) {
    val update = controller.completeSubmitLogin(auth)
    SwingUtilities.invokeLater {
        state = controller.applyAuthUpdate(state, update)
        render()
        // On success, records the account and events, preloads the recognition strategy and closes
        // the dialog; otherwise reports any error and redraws only the auth view.
        if (state.profileState.isLoggedIn) {
            state.profileState.userId?.let(analytics::setAccount)
            analytics.track("Auth_SMS_Login_Success")
            analytics.track("User_Login_Success")
            preloadRecognitionStrategy()
            dialog.dispose()
        } else {
            state.authState.errorMessage?.let { analytics.track("Auth_SMS_Login_Failed", mapOf("error" to it)) }
            renderAuth()
        }
    }
}
