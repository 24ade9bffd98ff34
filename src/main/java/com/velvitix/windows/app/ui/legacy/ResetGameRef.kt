/*
 * Wraps the window's game reset as a no-argument callable.
 */
package com.velvitix.windows.app.ui.legacy

private class ResetGameRef(
    private val window: WindowsLegacyDesktopWindow,
) : () -> Unit {
    override fun invoke() {
        window.resetGame()
    }
}
