/*
 * Builds the app's Material 3 theme from two schemes: a dark one drawn from WindowsPokerColors and
 * a light one from inline colours. WindowsPokerTheme picks one on each call and hands it to
 * MaterialTheme, which supplies it to the content. Slots not named in either scheme keep the
 * defaults of darkColorScheme or lightColorScheme. The font family is declared here but is not
 * passed into the theme, so text uses it only where a caller names it.
 */
package com.velvitix.windows.app.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.platform.Font

/**
 * Font(String) from the platform package loads the file as a resource at this relative path, and
 * the family holds only this one face.
 */
val WindowsJinBuTiFontFamily = FontFamily(Font("fonts/dingtalk_jinbuti.ttf"))

/**
 * Each on* colour is drawn over its paired slot; for example, text on the background is dark10
 * over dark0.
 */
private val WindowsPokerDarkScheme: ColorScheme = darkColorScheme(
    primary = WindowsPokerColors.primary6,
    onPrimary = WindowsPokerColors.dark0,
    primaryContainer = WindowsPokerColors.primary11,
    onPrimaryContainer = WindowsPokerColors.primary6,
    background = WindowsPokerColors.dark0,
    onBackground = WindowsPokerColors.dark10,
    surface = WindowsPokerColors.dark1,
    onSurface = WindowsPokerColors.dark10,
    surfaceVariant = WindowsPokerColors.dark2,
    onSurfaceVariant = WindowsPokerColors.dark6,
    error = WindowsPokerColors.danger6,
    onError = Color.White,
    outline = WindowsPokerColors.dark3,
)

/**
 * The light scheme uses inline colours rather than tokens, so editing the tokens does not change
 * light mode.
 */
private val WindowsPokerLightScheme: ColorScheme = lightColorScheme(
    primary = Color(0xFFD7C19C),
    onPrimary = Color(0xFF282015),
    primaryContainer = Color(0xFFF0E3CC),
    onPrimaryContainer = Color(0xFF493717),
    background = Color(0xFFFFFDF8),
    onBackground = Color(0xFF29251F),
    surface = Color(0xFFFFFDF8),
    onSurface = Color(0xFF29251F),
    surfaceVariant = Color(0xFFF7F2E8),
    onSurfaceVariant = Color(0xFF4C453B),
    error = Color(0xFFB3261E),
    onError = Color.White,
    outline = Color(0xFFB8AA91),
)

/**
 * darkTheme defaults to true, so callers get the dark scheme unless they pass false. Both schemes
 * are built once at file level and reused on every call.
 */
@Composable
fun WindowsPokerTheme(
    darkTheme: Boolean = true,
    content: @Composable () -> Unit,
) {
    MaterialTheme(
        colorScheme = if (darkTheme) WindowsPokerDarkScheme else WindowsPokerLightScheme,
        content = content,
    )
}
