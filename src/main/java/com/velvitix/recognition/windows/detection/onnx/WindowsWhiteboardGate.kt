/*
 * Decides whether whiteboard scanning may run. Every condition must hold: the experiment flag, a
 * positive initial whiteboard count, both support flags, and a matching game name or mode. The
 * defaults leave it disabled.
 */
package com.velvitix.recognition.windows.detection.onnx

data class WindowsWhiteboardGate(
    val experimentEnabled: Boolean = false,
    val gameName: String = "",
    val gameMode: String = "",
    val initialWhiteboardCount: Int = 0,
    val businessLuaSupportsWhiteboard: Boolean = false,
    val preprocessAllowsWhiteboard: Boolean = true,
) {
    // Game name or mode must name one of the supported flush variants, ignoring whitespace.
    val enabled: Boolean
        get() = experimentEnabled &&
            initialWhiteboardCount > 0 &&
            businessLuaSupportsWhiteboard &&
            preprocessAllowsWhiteboard &&
            listOf(gameName, gameMode).any { raw ->
                val compact = raw.filterNot(Char::isWhitespace)
                // Whitespace is removed first, so spacing inside either field never prevents a
                // substring match.
                compact.contains("精版同花") || compact.contains("松溪同花")
            }
}
