/*
 * Exposes the session store's load as a no-argument function that returns the store's session
 * state.
 */
package com.velvitix.windows.app.bootstrap

import com.velvitix.windows.app.session.WindowsSessionState
import com.velvitix.windows.app.session.WindowsSessionStore

internal class SessionLoadFunction(
    private val sessionStore: WindowsSessionStore,
) : () -> WindowsSessionState {
    override fun invoke(): WindowsSessionState =
        sessionStore.load()
}
