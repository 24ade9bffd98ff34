/*
 * Fills a button's row with the record label: an optional progress spinner, then the text, sized
 * down in compact mode.
 */
package com.velvitix.windows.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velvitix.windows.app.ui.theme.WindowsPokerColors

@Composable
internal fun RowScope.WindowsAiRecordButtonLabel(
    isBusy: Boolean,
    buttonText: String,
    compact: Boolean,
) {
    // While busy, the 20 dp spinner and a 10 dp gap are placed before the text rather than
    // replacing it, so the label shifts right.
    if (isBusy) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = WindowsPokerColors.dark0,
            strokeWidth = 2.dp,
        )
        Spacer(Modifier.width(10.dp))
    }
    // Compact mode uses 18 sp instead of 22 sp, and the text is shown whether or not the button is
    // busy.
    Text(
        text = buttonText,
        fontSize = if (compact) 18.sp else 22.sp,
        fontWeight = FontWeight.Black,
    )
}
