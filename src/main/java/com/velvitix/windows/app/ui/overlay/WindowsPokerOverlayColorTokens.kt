/*
 * Holds the dark-theme colors as ARGB values in Long constants, which WindowsPokerOverlayColors
 * wraps in Compose Color objects.
 */
package com.velvitix.windows.app.ui.overlay

object WindowsPokerOverlayColorTokens {
    const val Surface = 0xFF1A1A1A
    const val DataSurface = 0xFF262626
    const val ValueSurface = 0xFF434343
    const val PlayerLabelSurface = 0xFF515151
    const val Divider = 0xFF595959
    const val PrimaryText = 0xFFFFFFFF
    const val SecondaryText = 0xFFF0F0F0
    const val TertiaryText = 0xFFBFBFBF
    /**
     * The L suffix keeps this constant a Long like the others, because a literal that fits in Int
     * would otherwise be typed Int.
     */
    const val ZeroValueText = 0x26FFFFFFL
    const val Primary = 0xFFFFE395
    const val WaitingEnd = 0xFFFFF2CC
    const val DarkText = 0xFF141414
    const val Live = 0xFF67D6B1
    const val Error = 0xFFFF3140
    const val BombText = 0xFFFF3140
    const val BlockedSurface = 0xD6000000
}
