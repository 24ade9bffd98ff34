/*
 * Wraps opening the window's capture-window browser as a no-argument callable.
 */
package com.velvitix.windows.app.ui.legacy

private class OpenCaptureWindowBrowserRef(
    private val window: WindowsLegacyDesktopWindow,
) : () -> Unit {
    override fun invoke() {
        window.openCaptureWindowBrowser()
    }
}
