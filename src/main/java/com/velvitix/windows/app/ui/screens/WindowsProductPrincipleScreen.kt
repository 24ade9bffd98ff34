/*
 * Renders a scrollable help page with a back button and two titled text sections: a usage
 * statement, and guidance for a game operator who wants to stop recognition. The caller supplies
 * onBack, and the button calls it to leave the page. The only state kept here is the scroll
 * position. PrincipleSection places its title and body straight into the surrounding Column, so
 * the Column's spacing also applies between each title and its body.
 */
package com.velvitix.windows.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvitix.windows.app.ui.theme.WindowsPokerColors

@Composable
fun WindowsProductPrincipleScreen(
    onBack: () -> Unit,
) {
    // Putting widthIn(max = 900.dp) before fillMaxWidth makes the column fill the window only up
    // to 900dp. The bottom padding comes after verticalScroll, so it sits inside the scrolled
    // content below the last section.
    Column(
        modifier = Modifier
            .widthIn(max = 900.dp)
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 28.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        TextButton(onClick = onBack, modifier = Modifier.align(Alignment.Start)) {
            Text(
                text = "← 返回帮助",
                color = WindowsPokerColors.goldenColor,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        PrincipleSection(
            title = "申明",
            body = "本APP是一款通用扑克文字识别软件，仅通过识别手机屏幕上的数字和文字进行统计，" +
                "仅读取屏幕表层可见画面，不具备任何读取、修改或篡改游戏内数据、损坏游戏客户端的功能。" +
                "本APP用于纯休闲娱乐场景，严禁将本APP用于任何赌博相关活动，一经核实存在涉赌使用行为，" +
                "我方将立即终止用户使用权限，由此产生的全部法律责任由使用者自行承担。",
        )
        // With spacedBy(14.dp) on each side of this 10dp spacer, the two sections end up 14 + 10 +
        // 14 = 38dp apart.
        Spacer(modifier = Modifier.height(10.dp))
        PrincipleSection(
            title = "作为游戏方，如何禁用本记牌器",
            body = "若您作为游戏方，不希望本记牌器能够识别贵方游戏扑克，请禁用录屏功能" +
                "或前往本应用《隐私政策》与《用户协议》中查看禁用方式。" +
                "本APP仅识别屏幕展示的可视化内容，无读取、穿透游戏底层数据的能力。",
        )
    }
}

/**
 * Emits two Texts with no container of their own, so they become separate children of the caller's
 * Column and are spaced by its arrangement.
 */
@Composable
private fun PrincipleSection(
    title: String,
    body: String,
) {
    Text(
        text = title,
        color = WindowsPokerColors.dark10,
        fontSize = 22.sp,
        fontWeight = FontWeight.Bold,
    )
    // A 28sp line height on 16sp text gives 1.75 times line spacing for the long paragraphs.
    Text(
        text = body,
        color = WindowsPokerColors.dark7,
        fontSize = 16.sp,
        lineHeight = 28.sp,
    )
}
