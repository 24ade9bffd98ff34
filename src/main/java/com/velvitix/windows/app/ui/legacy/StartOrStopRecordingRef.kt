/*
 * Wraps the window's start-or-stop recording call as a no-argument callable.
 */
package com.velvitix.windows.app.ui.legacy

private class StartOrStopRecordingRef(
    private val window: WindowsLegacyDesktopWindow,
) : () -> Unit {
    override fun invoke() {
        window.startOrStopRecording()
    }
}
