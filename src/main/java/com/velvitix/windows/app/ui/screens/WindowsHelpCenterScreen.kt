/*
 * Builds the help-center page as one scrollable column holding a back button, a fixed-width
 * contact card and the tutorial video player, spaced 18.dp apart. Both actions are caller-supplied
 * callbacks, so navigation and contacting service happen outside this screen. The screen keeps no
 * state of its own beyond the remembered scroll position.
 */
package com.velvitix.windows.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velvitix.windows.app.ui.theme.WindowsPokerColors

@Composable
fun WindowsHelpCenterScreen(
    onBack: () -> Unit,
    onContactService: () -> Unit
) {
    // widthIn comes before fillMaxSize, so the column fills the window only up to 1040.dp and
    // stays at that width in wider windows.
    Column(
        modifier = Modifier
            .widthIn(max = 1040.dp)
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        // Pinned to the start edge whatever horizontal alignment the column uses.
        TextButton(onClick = onBack, modifier = Modifier.align(Alignment.Start)) {
            Text("返回")
        }
        HelpContactCard(onClick = onContactService, modifier = Modifier.width(343.dp))
        // The player is capped at 860.dp inside the wider column, and the bottom padding leaves
        // space after it at the end of the scroll.
        WindowsTutorialVideoPlayer(
            modifier = Modifier
                .widthIn(max = 860.dp)
                .fillMaxWidth()
                .padding(bottom = 24.dp)
        )
    }
}

@Composable
private fun HelpContactCard(
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // clip uses the same 14.dp shape as the Surface and comes before clickable, so the press
    // ripple stays inside the rounded corners.
    Surface(
        modifier = modifier
            .height(42.dp)
            .clip(RoundedCornerShape(14.dp))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        color = WindowsPokerColors.dark1,
        border = BorderStroke(1.dp, WindowsPokerColors.primary6)
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text("联系客服", color = WindowsPokerColors.primary6, fontSize = 14.sp)
        }
    }
}
