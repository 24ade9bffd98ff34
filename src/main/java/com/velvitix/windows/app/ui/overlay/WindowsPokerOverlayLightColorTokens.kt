/*
 * Holds the light-theme ARGB colors as Long constants; unlike the dark set it adds Accent and
 * WaitingStart, which WindowsPokerOverlayColors.light uses in place of Primary.
 */
package com.velvitix.windows.app.ui.overlay

object WindowsPokerOverlayLightColorTokens {
    const val Surface = 0xFFFFFDF8
    const val DataSurface = 0xFFF7F2E8
    const val ValueSurface = 0xFFECE3D3
    const val PlayerLabelSurface = 0xFFE8DDCA
    const val Divider = 0xFFB8AA91
    const val PrimaryText = 0xFF29251F
    const val SecondaryText = 0xFF4C453B
    const val TertiaryText = 0xFF6B6256
    /**
     * This value starts with FF, so it already exceeds Int range and is a Long without an L
     * suffix, unlike the dark ZeroValueText.
     */
    const val ZeroValueText = 0xFF8A8276
    const val Primary = 0xFFD7C19C
    const val Accent = 0xFF6E5430
    const val WaitingStart = 0xFFE1CDAA
    const val WaitingEnd = 0xFFF5EAD7
    const val DarkText = 0xFF282015
    const val Live = 0xFF167655
    const val Error = 0xFFB3261E
    const val BombText = 0xFFB3261E
    const val BlockedSurface = 0xE6FFF8EB
}
