/*
 * A play mode title with its optional sub-modes, none by default.
 */
package com.velvitix.windows.app.ui.state

data class WindowsPlayModeOption(
    val title: String,
    val subModes: List<String> = emptyList()
)
