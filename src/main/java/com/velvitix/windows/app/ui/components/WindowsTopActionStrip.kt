/*
 * Draws a full-width strip 60 dp tall with rounded corners, the theme's dark fill and a border.
 * Clicking anywhere on it calls onContactService.
 */
package com.velvitix.windows.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.velvitix.windows.app.ui.theme.WindowsPokerColors

@Composable
fun WindowsTopActionStrip(
    onContactService: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The caller's modifier is applied before the width, height and click modifiers. Any padding
    // the caller adds therefore sits outside the strip and is not clickable.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .height(60.dp)
            .clickable(onClick = onContactService),
        shape = RoundedCornerShape(8.dp),
        color = WindowsPokerColors.dark1,
        border = BorderStroke(1.dp, WindowsPokerColors.dark3)
    ) {
        // The 20 dp horizontal padding holds any content away from the rounded edges, and that
        // content is centered vertically at the start edge.
        Box(
            modifier = Modifier.padding(horizontal = 20.dp),
            contentAlignment = Alignment.CenterStart
        ) {
        }
    }
}
