/*
 * Bundles sixteen Compose Color values and one Brush into a single immutable value, so a whole
 * color scheme can be passed around as one object.
 */
package com.velvitix.windows.app.ui.overlay

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * As a data class it gets equals and copy, so a variant palette needs to change only the chosen
 * fields.
 */
data class WindowsPokerOverlayPalette(
    val surface: Color,
    val dataSurface: Color,
    val valueSurface: Color,
    val playerLabelSurface: Color,
    val divider: Color,
    val primaryText: Color,
    val secondaryText: Color,
    val tertiaryText: Color,
    val zeroValueText: Color,
    val primary: Color,
    val accent: Color,
    val darkText: Color,
    val live: Color,
    val error: Color,
    val bombText: Color,
    val blockedSurface: Color,
    val waitingBrush: Brush
)
