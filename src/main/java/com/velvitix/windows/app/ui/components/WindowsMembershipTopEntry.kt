/*
 * Decides which membership entry the top bar shows and draws it. resolveMembershipTopEntryKind
 * turns login status and membership state into a kind. WindowsMembershipTopEntry switches on that
 * kind to draw one of four things: a try or buy image, an active badge with its expiry date, an
 * expired notice with a renew button, or an empty surface. Every click hands the resolved kind
 * back through onClick, and membershipTopEntryAnalyticsSource maps that same kind to a source
 * label for the click.
 */
package com.velvitix.windows.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvitix.windows.app.membership.WindowsMembershipState
import com.velvitix.windows.app.membership.WindowsMembershipTier
import com.velvitix.windows.app.ui.theme.WindowsPokerColors
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Branch order matters here. The logged-out check comes first, so a logged-out user with an Active
 * membership still gets TRY_NOW. Any state that is not None, Active or Expired falls through to
 * UNVERIFIED.
 */
fun resolveMembershipTopEntryKind(
    isLoggedIn: Boolean,
    membership: WindowsMembershipState,
): WindowsMembershipTopEntryKind {
    return when {
        !isLoggedIn -> WindowsMembershipTopEntryKind.TRY_NOW
        membership == WindowsMembershipState.None -> WindowsMembershipTopEntryKind.BUY_NOW
        // Only the VIP tier maps to ACTIVE_VIP; an Active state with any other tier falls through
        // to the next branch and becomes ACTIVE_SVIP.
        membership is WindowsMembershipState.Active && membership.tier == WindowsMembershipTier.VIP -> {
            WindowsMembershipTopEntryKind.ACTIVE_VIP
        }
        membership is WindowsMembershipState.Active -> WindowsMembershipTopEntryKind.ACTIVE_SVIP
        membership is WindowsMembershipState.Expired -> WindowsMembershipTopEntryKind.EXPIRED
        else -> WindowsMembershipTopEntryKind.UNVERIFIED
    }
}

/**
 * Kinds that show a status map to "NavBarStatus", and kinds that show a call-to-action map to
 * "NavBarButton". The when has no else branch, so adding a new kind makes this fail to compile
 * until the kind is assigned a label.
 */
fun membershipTopEntryAnalyticsSource(kind: WindowsMembershipTopEntryKind): String {
    return when (kind) {
        WindowsMembershipTopEntryKind.ACTIVE_VIP,
        WindowsMembershipTopEntryKind.ACTIVE_SVIP,
        WindowsMembershipTopEntryKind.EXPIRED,
        -> "NavBarStatus"

        WindowsMembershipTopEntryKind.TRY_NOW,
        WindowsMembershipTopEntryKind.BUY_NOW,
        WindowsMembershipTopEntryKind.UNVERIFIED,
        -> "NavBarButton"
    }
}

@Composable
fun WindowsMembershipTopEntry(
    isLoggedIn: Boolean,
    membership: WindowsMembershipState,
    onClick: (WindowsMembershipTopEntryKind) -> Unit,
) {
    val kind = resolveMembershipTopEntryKind(isLoggedIn, membership)
    when (kind) {
        WindowsMembershipTopEntryKind.TRY_NOW -> {
            // The Box stacks the new-user badge over the try image, and its clickable covers both
            // images, while the 12dp end padding lies outside the click area.
            Box(
                modifier = Modifier
                    .padding(end = 12.dp)
                    .clickable { onClick(kind) },
                contentAlignment = Alignment.TopStart,
            ) {
                WindowsProductImage(
                    asset = WindowsProductAsset.TRY_NOW,
                    contentDescription = "立即试用",
                    modifier = Modifier.height(34.dp),
                )
                // The badge is aligned to the top-end corner and then shifted 4dp left and 6dp up,
                // so it overhangs the top edge of the try image.
                WindowsProductImage(
                    asset = WindowsProductAsset.NEW_USER,
                    contentDescription = "新用户",
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = (-4).dp, y = (-6).dp)
                        .height(13.dp),
                )
            }
        }

        WindowsMembershipTopEntryKind.BUY_NOW -> {
            // Because padding comes before clickable, the 12dp end strip does not respond to
            // clicks.
            WindowsProductImage(
                asset = WindowsProductAsset.BUY_NOW,
                contentDescription = "立即购买 VIP",
                modifier = Modifier
                    .padding(end = 12.dp)
                    .height(34.dp)
                    .clickable { onClick(kind) },
            )
        }

        WindowsMembershipTopEntryKind.ACTIVE_VIP,
        WindowsMembershipTopEntryKind.ACTIVE_SVIP,
        -> {
            // This cast holds only because resolveMembershipTopEntryKind returns ACTIVE_VIP or
            // ACTIVE_SVIP when membership is Active. If the kind were derived differently, the
            // cast would throw ClassCastException.
            ActiveMembershipEntry(
                membership = membership as WindowsMembershipState.Active,
                kind = kind,
                onClick = { onClick(kind) },
            )
        }

        WindowsMembershipTopEntryKind.EXPIRED -> {
            // This cast relies on EXPIRED being returned only for an Expired membership, in the
            // same way as the Active cast above.
            ExpiredMembershipEntry(
                membership = membership as WindowsMembershipState.Expired,
                onClick = { onClick(kind) },
            )
        }

        WindowsMembershipTopEntryKind.UNVERIFIED -> {
            // The surface has empty content, yet a click on it still reports UNVERIFIED.
            Surface(
                modifier = Modifier.clickable { onClick(kind) },
                color = WindowsPokerColors.dark1,
            ) {}
        }
    }
}

@Composable
private fun ActiveMembershipEntry(
    membership: WindowsMembershipState.Active,
    kind: WindowsMembershipTopEntryKind,
    onClick: () -> Unit,
) {
    // Here clickable comes before padding, so the 16dp end padding counts as part of the click
    // area, unlike the buy image.
    Row(
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(end = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The expiry text is shown only when expireAtMs is non-null. It is formatted in the
        // device's default time zone with the shared formatter, and the 到期 suffix is appended.
        membership.expireAtMs?.let { expireAtMs ->
            Text(
                text = MEMBERSHIP_DATE_FORMATTER.format(
                    Instant.ofEpochMilli(expireAtMs).atZone(ZoneId.systemDefault()),
                ) + " 到期",
                color = Color.Gray,
                fontSize = 16.sp,
            )
        }
        // The tag image is chosen from the kind rather than from the tier. The content description
        // uses the tier's enum name.
        Image(
            painter = painterResource(
                if (kind == WindowsMembershipTopEntryKind.ACTIVE_SVIP) {
                    "ui/svip_tag.svg"
                } else {
                    "ui/vip_tag.svg"
                },
            ),
            contentDescription = membership.tier.name,
            modifier = Modifier
                .padding(end = 12.dp)
                .height(34.dp),
        )
    }
}

@Composable
private fun ExpiredMembershipEntry(
    membership: WindowsMembershipState.Expired,
    onClick: () -> Unit,
) {
    // Whole days since expiry, never negative
    val expiredDays = Duration.ofMillis(
        (System.currentTimeMillis() - membership.expireAtMs).coerceAtLeast(0L),
    ).toDays()
    // Only the renew image inside this Row is clickable, not the Row as a whole.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // expiredDays is computed during composition, so it changes only when the composable
        // recomposes. For example, 36 hours past expiry gives 129,600,000 ms, which toDays
        // truncates to 1, and that number is drawn in red between the prefix and the suffix.
        Text(
            text = buildAnnotatedString {
                append("已到期 ")
                withStyle(SpanStyle(color = WindowsPokerColors.danger6)) {
                    append(expiredDays.toString())
                }
                append(" 天")
            },
            color = WindowsPokerColors.dark5,
            fontSize = 16.sp,
        )
        // Padding comes after the fixed 104 by 40dp size, so the 12dp end strip sits inside that
        // box, shrinks the image and falls outside the click area.
        WindowsProductImage(
            asset = WindowsProductAsset.RENEW_NOW,
            contentDescription = "立即续费 VIP",
            modifier = Modifier
                .width(104.dp)
                .height(40.dp)
                .padding(end = 12.dp)
                .clickable(onClick = onClick),
        )
    }
}

/**
 * The pattern gives a four-digit year, a two-digit month and a two-digit day joined by dots.
 * DateTimeFormatter is immutable, so one instance can be shared.
 */
private val MEMBERSHIP_DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy.MM.dd")
