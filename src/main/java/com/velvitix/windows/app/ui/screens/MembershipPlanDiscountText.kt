/*
 * Renders a plan's discount string as compact SemiBold text in the theme's primary6 colour, shown
 * exactly as passed in.
 */
package com.velvitix.windows.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velvitix.windows.app.ui.theme.WindowsPokerColors

@Composable
internal fun MembershipPlanDiscountText(discount: String) {
    // The line height equals the 14.sp font size, so no extra leading is added around the tight
    // 2.dp vertical padding.
    Text(
        discount,
        modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp),
        color = WindowsPokerColors.primary6,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 14.sp
    )
}
