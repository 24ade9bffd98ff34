/*
 * Exposes the session store's clearIfCurrent as a function value, so callers can take a function
 * type instead of the store itself.
 */
package com.velvitix.windows.app.bootstrap

import com.velvitix.windows.app.session.WindowsSessionState
import com.velvitix.windows.app.session.WindowsSessionStore

internal class ClearIfCurrentFunction(
    private val sessionStore: WindowsSessionStore,
) : (WindowsSessionState) -> Boolean {
    override fun invoke(state: WindowsSessionState): Boolean =
        sessionStore.clearIfCurrent(state)
}
