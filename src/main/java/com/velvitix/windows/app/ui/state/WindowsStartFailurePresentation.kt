/*
 * Help text, and which recovery actions a start failure allows.
 */
package com.velvitix.windows.app.ui.state

data class WindowsStartFailurePresentation(
    val helpText: String,
    val canRetryAfterShowingWindow: Boolean,
    val canReselectWindow: Boolean,
)
