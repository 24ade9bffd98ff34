/*
 * Provides the two chip composables of the record page: a plain option chip, and a player-count
 * chip that layers an optional badge over one. Neither keeps state of its own. Selection and
 * clicks come entirely from the caller's selected and onClick. The compact flag changes height,
 * padding and font size together: 40 dp, 12 dp and 14 sp instead of 48 dp, 16 dp and 16 sp.
 */
package com.velvitix.windows.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velvitix.windows.app.ui.theme.WindowsPokerColors

/**
 * One selectable option of the record page. A selected chip gets the primary border and text; a
 * disabled one ignores clicks and dims its text.
 */
@Composable
fun WindowsChoiceChip(
    text: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    compact: Boolean = false,
    onClick: () -> Unit,
) {
    // The selected fill is the primary colour at 5% alpha, a faint tint behind the primary border.
    Surface(
        modifier = modifier
            .height(if (compact) 40.dp else 48.dp)
            .clickable(enabled = enabled, onClick = onClick),
        shape = RoundedCornerShape(8.dp),
        color = if (selected) WindowsPokerColors.primary6.copy(alpha = 0.05f) else WindowsPokerColors.dark2,
        border = BorderStroke(1.dp, if (selected) WindowsPokerColors.primary6 else WindowsPokerColors.dark3),
    ) {
        Box(
            modifier = Modifier.padding(horizontal = if (compact) 12.dp else 16.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = text,
                color = when {
                    // Disabled is checked first, so a selected but disabled chip still shows
                    // dimmed text. Its border, fill and bold weight still follow selected.
                    !enabled -> WindowsPokerColors.dark5
                    selected -> WindowsPokerColors.primary6
                    else -> WindowsPokerColors.dark7
                },
                fontSize = if (compact) 14.sp else 16.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            )
        }
    }
}

/**
 * A player-count chip; a non-null badge (such as "SVIP") sits on its top-end corner.
 */
@Composable
fun WindowsPlayerCountChip(
    text: String,
    selected: Boolean,
    badge: String?,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    onClick: () -> Unit,
) {
    // The outer Box takes the caller's modifier. The chip fills its width, and the badge can align
    // to its corner.
    Box(modifier = modifier) {
        // No enabled flag is passed, so a player-count chip is always clickable.
        WindowsChoiceChip(
            text = text,
            selected = selected,
            modifier = Modifier.fillMaxWidth(),
            compact = compact,
            onClick = onClick,
        )
        if (badge != null) {
            // The offset moves the badge 4 dp right and 6 dp up. It overhangs the chip's top-end
            // corner instead of sitting inside it.
            Surface(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = 4.dp, y = (-6).dp),
                shape = RoundedCornerShape(4.dp),
                color = WindowsPokerColors.goldenColor,
            ) {
                Text(
                    text = badge,
                    modifier = Modifier.padding(horizontal = 4.dp),
                    color = WindowsPokerColors.dark0,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
