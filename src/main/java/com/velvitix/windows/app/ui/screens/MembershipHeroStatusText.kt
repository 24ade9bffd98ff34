/*
 * Shows one bold membership status line for the profile. It names the tier only when the label is
 * one of two recognised values, and otherwise shows the not-activated text.
 */
package com.velvitix.windows.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velvitix.windows.app.ui.state.WindowsProfileUiState

@Composable
internal fun MembershipHeroStatusText(state: WindowsProfileUiState) {
    // The match is exact and case-sensitive, so "vip", "VIP " or any other tier label falls
    // through to the not-activated text.
    val text = if (state.membershipLabel == "VIP" || state.membershipLabel == "SVIP") {
        "当前会员 · ${state.membershipLabel}"
    } else {
        "未开通"
    }
    Text(
        text,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold
    )
}
