/*
 * Builds the profile page as one scrolling column, at most 1040 dp wide, with an account card, a
 * membership card, a bordered list of tappable entries and, only for a non-blank download URL, a
 * QR card. All shown data comes in through the two UI state objects. Every user action goes out
 * through the callback parameters. The only state kept here is the copy feedback message.
 * ProfileCard and ProfileEntry supply the shared card frame and row layout, so a change to either
 * restyles every card or every entry row.
 */
package com.velvitix.windows.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvitix.windows.app.promotion.WindowsPromotionCodeStatus
import com.velvitix.windows.app.ui.components.WindowsProductAsset
import com.velvitix.windows.app.ui.components.WindowsProductImage
import com.velvitix.windows.app.ui.components.WindowsQrCode
import com.velvitix.windows.app.ui.state.WindowsProfileUiState
import com.velvitix.windows.app.ui.state.WindowsPromotionUiState
import com.velvitix.windows.app.ui.state.WindowsUiText
import com.velvitix.windows.app.ui.theme.WindowsPokerColors

/**
 * Account with login or logout, membership lines, and the entries for the promotion code,
 * customer service, help center and about-us, with the mobile download QR below.
 */
@Composable
fun WindowsProfileScreen(
    state: WindowsProfileUiState,
    promotionState: WindowsPromotionUiState,
    versionName: String,
    mobileDownloadUrl: String?,
    onLogin: () -> Unit,
    onLogout: () -> Unit,
    onContactService: () -> Unit,
    onCopyId: () -> Unit,
    onPromotionClick: () -> Unit,
    onOpenHelpCenter: () -> Unit,
    onOpenAboutUs: () -> Unit,
) {
    val clipboard = LocalClipboardManager.current
    // Keyed on state.userId, so the message is cleared when another account, or no account, is
    // shown. Without the key, a copy result for the previous ID would stay on screen.
    var copyMessage by remember(state.userId) { mutableStateOf<String?>(null) }
    // verticalScroll lets the content scroll when the window is shorter than the cards, and
    // widthIn keeps the column from stretching past 1040 dp on wide windows.
    Column(
        modifier = Modifier.widthIn(max = 1040.dp).fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        ProfileCard {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // The highlighted avatar marks a logged-in user. The null content description
                // leaves the image unannounced, because the name beside it carries the meaning.
                WindowsProductImage(
                    if (state.isLoggedIn) WindowsProductAsset.AVATAR_HIGHLIGHT else WindowsProductAsset.AVATAR,
                    null,
                    Modifier.size(64.dp),
                )
                // weight(1f) gives the text column all the width left over, which pins the login
                // or logout button to the right edge.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(state.displayName, color = WindowsPokerColors.dark10, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    // The masked phone line is skipped entirely when phoneMasked is null, so no
                    // blank gap is left.
                    state.phoneMasked?.let { Text(it, color = WindowsPokerColors.dark6, fontSize = 14.sp) }
                    // The ID text, the copy button and the copy message all depend on userId, so
                    // without an ID the whole row disappears.
                    state.userId?.let { userId ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("ID：$userId", color = WindowsPokerColors.dark6, fontSize = 14.sp)
                            // runCatching turns a clipboard exception into the failure text
                            // instead of letting it escape the click handler. onCopyId is called
                            // after either outcome, so the caller hears about every press.
                            TextButton(onClick = {
                                copyMessage = runCatching { clipboard.setText(AnnotatedString(userId)) }
                                    .fold({ WindowsUiText.copyAccountIdSuccess }, { WindowsUiText.copyAccountIdFailed })
                                onCopyId()
                            }) { Text("复制", color = WindowsPokerColors.primary6) }
                            // The message stays beside the button until the next press or until
                            // userId changes and resets it.
                            copyMessage?.let { Text(it, color = WindowsPokerColors.dark5, fontSize = 12.sp) }
                        }
                    }
                }
                // A logged-in user gets an outlined logout button and a guest gets a filled login
                // button, so only one of the two callbacks is reachable at a time.
                if (state.isLoggedIn) {
                    OutlinedButton(onClick = onLogout) { Text(WindowsUiText.logout) }
                } else {
                    Button(onClick = onLogin) { Text(WindowsUiText.login) }
                }
            }
        }
        ProfileCard {
            Text(state.membershipLabel, color = WindowsPokerColors.primary6, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // The expiry line appears only when expireDateLabel is non-null, and the label is
            // appended to the fixed prefix.
            state.expireDateLabel?.let { Text(WindowsUiText.membershipExpirePrefix + it, color = WindowsPokerColors.dark6, fontSize = 14.sp) }
            // Each status line keeps its own order and turns to the danger colour when it is
            // marked expired.
            state.membershipStatusLines.forEach { line ->
                Text(line.text, color = if (line.isExpired) WindowsPokerColors.danger6 else WindowsPokerColors.dark6, fontSize = 14.sp)
            }
        }
        // This looks like ProfileCard but has no 20 dp inner padding, so entry rows span the full
        // width and highlight edge to edge; each row adds its own padding.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            color = WindowsPokerColors.dark1,
            border = BorderStroke(1.dp, WindowsPokerColors.dark3),
        ) {
            Column {
                // Only a code that can still be entered, or one bound and meant to be shown, has
                // an entry.
                when (promotionState.status) {
                    // A bindable code shows the forced hint when promotionState.isForce is set and
                    // the optional hint otherwise. Both cases open the same onPromotionClick.
                    WindowsPromotionCodeStatus.UNBOUND_BINDABLE -> ProfileEntry(
                        WindowsUiText.promotionCode,
                        if (promotionState.isForce) WindowsUiText.promotionForceHint else WindowsUiText.promotionOptionalHint,
                        onPromotionClick,
                    )
                    WindowsPromotionCodeStatus.BOUND_SHOW -> ProfileEntry(WindowsUiText.promotionCode, WindowsUiText.promotionClaimed, onPromotionClick)
                    else -> Unit
                }
                // The contact entry is shown only when canContactService is true and has no detail
                // text on its right.
                if (state.canContactService) {
                    ProfileEntry(WindowsUiText.contactService, null, onContactService)
                }
                ProfileEntry(WindowsUiText.pageHelpCenter, WindowsUiText.tutorialVideo, onOpenHelpCenter)
                // About-us is the last row, so divider is false and no line is drawn under the
                // bottom edge. The version gets a V prefix, for example 2.3.1 becomes V2.3.1.
                ProfileEntry(WindowsUiText.aboutUs, "V$versionName", onOpenAboutUs, divider = false)
            }
        }
        // A null, empty or whitespace-only URL skips the whole card rather than showing a QR code
        // for nothing.
        mobileDownloadUrl?.takeIf(String::isNotBlank)?.let { url ->
            ProfileCard {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                    // The title doubles as the QR image's content description, and an error text
                    // is passed along to WindowsQrCode.
                    WindowsQrCode(
                        content = url,
                        contentDescription = WindowsUiText.mobileDownloadTitle,
                        size = 140.dp,
                        errorText = WindowsUiText.mobileDownloadQrFailed,
                    )
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(WindowsUiText.mobileDownloadTitle, color = WindowsPokerColors.dark10, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Text(WindowsUiText.mobileDownloadHint, color = WindowsPokerColors.dark6, fontSize = 14.sp)
                    }
                }
            }
        }
    }
}

/**
 * Shared frame for the standalone cards: a full-width rounded bordered surface whose content is
 * laid out as a padded column with 6 dp spacing, receiving ColumnScope so callers can use column
 * modifiers.
 */
@Composable
private fun ProfileCard(content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = WindowsPokerColors.dark1,
        border = BorderStroke(1.dp, WindowsPokerColors.dark3),
    ) {
        Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = content)
    }
}

/**
 * One clickable row with a fixed 60 dp height. The title takes the free width through weight(1f),
 * pushing the optional detail and the chevron to the right. A divider follows unless divider is
 * false.
 */
@Composable
private fun ProfileEntry(title: String, detail: String?, onClick: () -> Unit, divider: Boolean = true) {
    Surface(color = WindowsPokerColors.dark1, onClick = onClick) {
        Row(
            modifier = Modifier.fillMaxWidth().height(60.dp).padding(horizontal = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(title, modifier = Modifier.weight(1f), color = WindowsPokerColors.dark10, fontSize = 16.sp)
            detail?.let { Text(it, color = WindowsPokerColors.dark5, fontSize = 13.sp) }
            Icon(Icons.Outlined.ChevronRight, contentDescription = null, tint = WindowsPokerColors.dark6)
        }
    }
    // The divider sits outside the clickable Surface, so it is not part of the touch target or its
    // press highlight.
    if (divider) HorizontalDivider(color = WindowsPokerColors.dark3)
}
