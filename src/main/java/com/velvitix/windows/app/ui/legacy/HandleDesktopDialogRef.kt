/*
 * Wraps the window's desktop-dialog handling as a no-argument callable.
 */
package com.velvitix.windows.app.ui.legacy

private class HandleDesktopDialogRef(
    private val window: WindowsLegacyDesktopWindow,
) : () -> Unit {
    override fun invoke() {
        window.handleDesktopDialog()
    }
}
