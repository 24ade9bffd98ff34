/*
 * Lays out a full-width column with a bold title over a smaller subtitle, both centred
 * horizontally; the caller supplies both texts.
 */
package com.velvitix.windows.app.ui.picker

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velvitix.windows.app.ui.theme.WindowsPokerColors

/**
 * Stands in the picker's grid while windows load or when none are listed.
 */
@Composable
internal fun WindowsCapturePlaceholder(
    title: String,
    subtitle: String,
) {
    // The 48 dp vertical padding gives the placeholder some height, and spacedBy puts 8 dp between
    // the two lines.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Title at 18 sp, bold, so it reads first.
        Text(
            text = title,
            color = WindowsPokerColors.dark10,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
        // Subtitle at 13 sp in a second colour, shown as secondary text.
        Text(
            text = subtitle,
            color = WindowsPokerColors.dark5,
            fontSize = 13.sp,
        )
    }
}
