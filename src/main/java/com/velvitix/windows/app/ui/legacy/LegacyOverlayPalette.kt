/*
 * Groups the colours an overlay draws with into a single value that can be passed around.
 */
package com.velvitix.windows.app.ui.legacy

import java.awt.Color

internal data class LegacyOverlayPalette(
    val surface: Color,
    val playerSurface: Color,
    val divider: Color,
    val primaryText: Color,
    val secondaryText: Color,
    val zeroText: Color,
    val accent: Color,
    val darkText: Color,
)
