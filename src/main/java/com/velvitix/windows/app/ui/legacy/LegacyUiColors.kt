/*
 * Holds the fixed RGB colours of the dark theme: grey surfaces and borders, text shades from white
 * to grey, and the accent, live, warning and error colours.
 */
package com.velvitix.windows.app.ui.legacy

import java.awt.Color

internal object LegacyUiColors {
    val PAGE = Color(20, 20, 20)
    val CARD = Color(31, 31, 31)
    val STATUS_SURFACE = Color(38, 38, 38)
    /**
     * This has the same value as PAGE.
     */
    val SURFACE_DARK = Color(20, 20, 20)
    val BORDER_DARK = Color(67, 67, 67)
    val BORDER = Color(89, 89, 89)

    val TEXT_PRIMARY = Color.WHITE
    val TEXT_SECONDARY = Color(240, 240, 240)
    val TEXT_MUTED = Color(191, 191, 191)
    val TEXT_DISABLED = Color(140, 140, 140)
    val TEXT_ON_DARK = Color.WHITE
    val TEXT_ON_DARK_MUTED = Color(191, 191, 191)

    val ACCENT = Color(255, 227, 149)
    val LIVE = Color(67, 199, 154)
    val WARNING = Color(217, 164, 53)
    val ERROR = Color(233, 54, 67)
}
