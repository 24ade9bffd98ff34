/*
 * Exposes the session store's isCurrent check as a predicate over session states, returning the
 * store's answer unchanged.
 */
package com.velvitix.windows.app.bootstrap

import com.velvitix.windows.app.session.WindowsSessionState
import com.velvitix.windows.app.session.WindowsSessionStore

internal class IsCurrentFunction(
    private val sessionStore: WindowsSessionStore,
) : (WindowsSessionState) -> Boolean {
    override fun invoke(state: WindowsSessionState): Boolean =
        sessionStore.isCurrent(state)
}
