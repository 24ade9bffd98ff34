/*
 * Builds a scrollable about screen: a back button, the logo and app title, a version and update
 * card, a bordered group of four link rows, and a footer line, stacked and centred in one column.
 * The screen holds no state of its own. Update status arrives through parameters from the caller,
 * and each tap goes out through a callback. formatWindowsVersion turns the version name and code
 * into the line shown in the card. AboutUpdateCard and AboutMenuGroup split the card and the link
 * list into private composables, and AboutMenuRow draws each link row.
 */
package com.velvitix.windows.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Campaign
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvitix.windows.app.ui.theme.WindowsPokerColors
import com.velvitix.windows.app.ui.theme.WindowsJinBuTiFontFamily

/**
 * The update parameters default to an idle state: the label is shown, the button is enabled, there
 * is no status line and no new version is flagged. A null updateActionText leaves the button with
 * no content, but it stays clickable while updateActionEnabled is true.
 */
@Composable
fun WindowsAboutUsScreen(
    versionName: String,
    versionCode: Long,
    updateActionText: String? = "检查更新",
    updateStatusText: String? = null,
    updateActionEnabled: Boolean = true,
    updateAvailable: Boolean = false,
    onUpdateAction: () -> Unit = {},
    onBack: () -> Unit,
    onOpenUserAgreement: () -> Unit,
    onOpenPrivacyPolicy: () -> Unit,
    onOpenPaymentAgreement: () -> Unit,
    onOpenProductPrinciple: () -> Unit,
) {
    // widthIn caps the column at 1040dp on wide windows, and fillMaxWidth then fills up to that
    // cap. verticalScroll lets the content scroll when the window is shorter than the stack.
    Column(
        modifier = Modifier
            .widthIn(max = 1040.dp)
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(20.dp)
    ) {
        // Align Start overrides the column's centre alignment for this child alone, so the back
        // button sits at the leading edge.
        TextButton(
            modifier = Modifier.align(Alignment.Start),
            onClick = onBack
        ) {
            BackButtonContent()
        }
        Image(
            painter = painterResource("images/radius_logo.png"),
            contentDescription = "AI扑克记牌器",
            modifier = Modifier.size(72.dp)
        )
        Text(
            text = "AI扑克记牌器",
            color = WindowsPokerColors.primary6,
            fontFamily = WindowsJinBuTiFontFamily,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold
        )
        // The version line is built here. For example, versionName "1.2.0" with versionCode 15
        // gives "V1.2.0 (15)".
        AboutUpdateCard(
            versionText = formatWindowsVersion(versionName, versionCode),
            actionText = updateActionText,
            statusText = updateStatusText,
            actionEnabled = updateActionEnabled,
            updateAvailable = updateAvailable,
            onUpdateAction = onUpdateAction
        )
        // The list order sets the row order on screen. Dividers are drawn only between
        // neighbouring rows.
        AboutMenuGroup(
            items = listOf(
                AboutMenuItem(Icons.Outlined.Description, "用户协议", onOpenUserAgreement),
                AboutMenuItem(Icons.Outlined.Security, "隐私政策", onOpenPrivacyPolicy),
                AboutMenuItem(Icons.Outlined.CreditCard, "付费服务协议", onOpenPaymentAgreement),
                AboutMenuItem(Icons.Outlined.Campaign, "产品原理声明", onOpenProductPrinciple)
            )
        )
        // The bottom padding keeps the footer text off the end of the scrolled content.
        Text(
            text = "浙ICP备2025148163号-1",
            modifier = Modifier.padding(bottom = 24.dp),
            color = WindowsPokerColors.dark6,
            fontSize = 12.sp,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * The RowScope receiver matches the TextButton content slot, so the icon, spacer and label sit
 * side by side.
 */
@Composable
private fun androidx.compose.foundation.layout.RowScope.BackButtonContent() {
    androidx.compose.material3.Icon(
        imageVector = Icons.Outlined.ArrowBack,
        contentDescription = null,
        tint = WindowsPokerColors.dark6
    )
    Spacer(Modifier.width(6.dp))
    Text(
        text = "返回",
        color = WindowsPokerColors.dark6,
        fontSize = 14.sp
    )
}

/**
 * updateAvailable switches both the border colour and the heading text. actionEnabled affects only
 * the button, and statusText adds a third line under the version only when it is non-null.
 */
@Composable
private fun AboutUpdateCard(
    versionText: String,
    actionText: String?,
    statusText: String?,
    actionEnabled: Boolean,
    updateAvailable: Boolean,
    onUpdateAction: () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = WindowsPokerColors.dark1,
        border = BorderStroke(
            1.dp,
            if (updateAvailable) WindowsPokerColors.primary9 else WindowsPokerColors.dark3
        )
    ) {
        Row(
            modifier = Modifier.padding(20.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The 48dp rounded tile with a centred "V" acts as a badge and does not change with
            // update state.
            Surface(
                modifier = Modifier.size(48.dp),
                shape = RoundedCornerShape(12.dp),
                color = WindowsPokerColors.primary11
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Text(
                        text = "V",
                        color = WindowsPokerColors.primary6,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            Spacer(Modifier.width(16.dp))
            // weight(1f) gives the text column all the width left over after the badge and the
            // button, which pushes the button to the trailing edge.
            Column(
                modifier = Modifier.weight(1f)
            ) {
                Text(
                    text = if (updateAvailable) "有新版本可用" else "当前版本",
                    color = WindowsPokerColors.dark10,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = versionText,
                    color = WindowsPokerColors.dark6,
                    fontSize = 13.sp
                )
                // A null status drops both the spacer and the text, so no empty 4dp gap remains
                // under the version line.
                statusText?.let { status ->
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = status,
                        color = WindowsPokerColors.dark6,
                        fontSize = 12.sp
                    )
                }
            }
            Spacer(Modifier.width(16.dp))
            // The disabled colours apply when actionEnabled is false, for example while a check is
            // running. The fixed 44dp height keeps the button the same size whether or not it has
            // a label.
            Button(
                modifier = Modifier.height(44.dp),
                onClick = onUpdateAction,
                enabled = actionEnabled,
                colors = ButtonDefaults.buttonColors(
                    containerColor = WindowsPokerColors.primary6,
                    contentColor = WindowsPokerColors.dark0,
                    disabledContainerColor = WindowsPokerColors.primary10,
                    disabledContentColor = WindowsPokerColors.dark6
                )
            ) {
                AboutUpdateCardButtonContent(actionText)
            }
        }
    }
}

/**
 * When actionText is null, nothing is emitted, so the button renders empty. When it is non-null,
 * an update icon, an 8dp gap and the label are laid out in the button's row.
 */
@Composable
private fun RowScope.AboutUpdateCardButtonContent(actionText: String?) {
    actionText?.let { label ->
        Icon(
            imageVector = Icons.Outlined.SystemUpdate,
            contentDescription = null
        )
        Spacer(Modifier.width(8.dp))
        Text(label)
    }
}

/**
 * A bordered surface holds the rows in a column. An empty list yields only the empty bordered
 * surface.
 */
@Composable
private fun AboutMenuGroup(items: List<AboutMenuItem>) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = WindowsPokerColors.dark1,
        border = BorderStroke(1.dp, WindowsPokerColors.dark3)
    ) {
        Column {
            items.forEachIndexed { index, item ->
                AboutMenuRow(item)
                // A divider follows every row except the last. With four items, lastIndex is 3, so
                // dividers follow indices 0, 1 and 2, giving three in total.
                if (index < items.lastIndex) {
                    HorizontalDivider(color = WindowsPokerColors.dark3)
                }
            }
        }
    }
}

/**
 * Passing onClick to Surface makes the whole 64dp row the click target, not just the title.
 */
@Composable
private fun AboutMenuRow(item: AboutMenuItem) {
    Surface(
        color = WindowsPokerColors.dark1,
        onClick = item.onClick
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp)
                .padding(horizontal = 20.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(item.icon, contentDescription = null, tint = WindowsPokerColors.dark6)
            // weight(1f) lets the title take the remaining width, so the chevron stays pinned to
            // the trailing edge whatever the title length.
            Text(
                text = item.title,
                modifier = Modifier
                    .padding(start = 14.dp)
                    .weight(1f),
                color = WindowsPokerColors.dark10,
                fontSize = 17.sp
            )
            Icon(Icons.Outlined.ChevronRight, contentDescription = null, tint = WindowsPokerColors.dark6)
        }
    }
}

/**
 * The version is formatted as "V" plus the name, then the code in parentheses, without any checks.
 * For example, name "2.0" and code 7 give "V2.0 (7)". The function is public, so callers outside
 * this screen can use the same format.
 */
fun formatWindowsVersion(versionName: String, versionCode: Long): String =
    "V$versionName ($versionCode)"
