/*
 * Gives the host window a minimum size of 760 wide by 520 high, then requests focus through the
 * given requester.
 */
package com.velvitix.windows.app.ui.picker

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.window.FrameWindowScope
import java.awt.Dimension

private suspend fun setupCaptureWindowFocus(
    window: FrameWindowScope,
    focusRequester: FocusRequester,
) {
    window.window.minimumSize = Dimension(760, 520)
    focusRequester.requestFocus()
}
