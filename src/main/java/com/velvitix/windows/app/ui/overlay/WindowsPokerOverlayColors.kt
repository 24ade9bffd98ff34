/*
 * Builds a dark palette and a light palette from the Long color tokens and hands one of them to
 * composable content through a static composition local. WindowsPokerOverlayColorTheme picks the
 * palette from its lightTheme flag, and code composed under it can read
 * LocalWindowsPokerOverlayColors to get that palette. Anything composed outside the theme gets the
 * dark palette, which is the local's default.
 */
package com.velvitix.windows.app.ui.overlay

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

object WindowsPokerOverlayColors {
    /**
     * The dark palette reuses Primary for both primary and accent, and its waiting gradient runs
     * from Primary to WaitingEnd, because the dark tokens have no separate accent or gradient
     * start color.
     */
    val dark = WindowsPokerOverlayPalette(
        surface = Color(WindowsPokerOverlayColorTokens.Surface),
        dataSurface = Color(WindowsPokerOverlayColorTokens.DataSurface),
        valueSurface = Color(WindowsPokerOverlayColorTokens.ValueSurface),
        playerLabelSurface = Color(WindowsPokerOverlayColorTokens.PlayerLabelSurface),
        divider = Color(WindowsPokerOverlayColorTokens.Divider),
        primaryText = Color(WindowsPokerOverlayColorTokens.PrimaryText),
        secondaryText = Color(WindowsPokerOverlayColorTokens.SecondaryText),
        tertiaryText = Color(WindowsPokerOverlayColorTokens.TertiaryText),
        zeroValueText = Color(WindowsPokerOverlayColorTokens.ZeroValueText),
        primary = Color(WindowsPokerOverlayColorTokens.Primary),
        accent = Color(WindowsPokerOverlayColorTokens.Primary),
        darkText = Color(WindowsPokerOverlayColorTokens.DarkText),
        live = Color(WindowsPokerOverlayColorTokens.Live),
        error = Color(WindowsPokerOverlayColorTokens.Error),
        bombText = Color(WindowsPokerOverlayColorTokens.BombText),
        blockedSurface = Color(WindowsPokerOverlayColorTokens.BlockedSurface),
        waitingBrush = Brush.horizontalGradient(
            listOf(
                Color(WindowsPokerOverlayColorTokens.Primary),
                Color(WindowsPokerOverlayColorTokens.WaitingEnd),
            ),
        ),
    )
    /**
     * The light palette takes accent and the gradient start from their own tokens, Accent and
     * WaitingStart, instead of reusing Primary.
     */
    val light = WindowsPokerOverlayPalette(
        surface = Color(WindowsPokerOverlayLightColorTokens.Surface),
        dataSurface = Color(WindowsPokerOverlayLightColorTokens.DataSurface),
        valueSurface = Color(WindowsPokerOverlayLightColorTokens.ValueSurface),
        playerLabelSurface = Color(WindowsPokerOverlayLightColorTokens.PlayerLabelSurface),
        divider = Color(WindowsPokerOverlayLightColorTokens.Divider),
        primaryText = Color(WindowsPokerOverlayLightColorTokens.PrimaryText),
        secondaryText = Color(WindowsPokerOverlayLightColorTokens.SecondaryText),
        tertiaryText = Color(WindowsPokerOverlayLightColorTokens.TertiaryText),
        zeroValueText = Color(WindowsPokerOverlayLightColorTokens.ZeroValueText),
        primary = Color(WindowsPokerOverlayLightColorTokens.Primary),
        accent = Color(WindowsPokerOverlayLightColorTokens.Accent),
        darkText = Color(WindowsPokerOverlayLightColorTokens.DarkText),
        live = Color(WindowsPokerOverlayLightColorTokens.Live),
        error = Color(WindowsPokerOverlayLightColorTokens.Error),
        bombText = Color(WindowsPokerOverlayLightColorTokens.BombText),
        blockedSurface = Color(WindowsPokerOverlayLightColorTokens.BlockedSurface),
        waitingBrush = Brush.horizontalGradient(
            listOf(
                Color(WindowsPokerOverlayLightColorTokens.WaitingStart),
                Color(WindowsPokerOverlayLightColorTokens.WaitingEnd),
            ),
        ),
    )
}

/**
 * Because this local is static, providing a different palette recomposes the whole provided
 * content, not only the places that read it.
 */
val LocalWindowsPokerOverlayColors = staticCompositionLocalOf {
    WindowsPokerOverlayColors.dark
}

@Composable
fun WindowsPokerOverlayColorTheme(
    lightTheme: Boolean,
    content: @Composable () -> Unit,
) {
    // Each call provides exactly one palette, so flipping lightTheme swaps every color under
    // content at once.
    CompositionLocalProvider(
        LocalWindowsPokerOverlayColors provides if (lightTheme) {
            WindowsPokerOverlayColors.light
        } else {
            WindowsPokerOverlayColors.dark
        },
        content = content,
    )
}
