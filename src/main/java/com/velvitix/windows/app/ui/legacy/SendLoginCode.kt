/*
 * Completes a send-code request through the controller, then applies the result on the Swing event
 * thread.
 */
package com.velvitix.windows.app.ui.legacy

import com.velvitix.windows.app.account.WindowsAccountFlowState
import com.velvitix.windows.app.ui.controller.WindowsAuthUiState
import javax.swing.JDialog
import javax.swing.SwingUtilities

internal suspend fun WindowsLegacyDesktopWindow.sendLoginCode(
    auth: WindowsAuthUiState,
    now: Long,
    dialog: JDialog,
    renderAuth: () -> Unit
) {
    val completed = controller.completeSendLoginCode(auth, now)
    SwingUtilities.invokeLater {
        // Drops the result if the dialog is no longer showing or a newer auth operation has
        // replaced this one.
        if (!dialog.isShowing || state.authState.operationId != completed.operationId) return@invokeLater
        state = state.copy(authState = completed)
        if (completed.flow == WindowsAccountFlowState.CODE_SENT) analytics.track("Auth_SMS_CodeSent")
        renderAuth()
    }
}
