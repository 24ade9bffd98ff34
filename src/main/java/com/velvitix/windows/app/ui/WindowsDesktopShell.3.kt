package com.velvitix.windows.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvitix.windows.app.customer.WindowsDesktopBrowserPort
import com.velvitix.windows.app.membership.WindowsMembershipState
import com.velvitix.windows.app.ui.components.WindowsMembershipTopEntry
import com.velvitix.windows.app.ui.components.WindowsMembershipTopEntryKind
import com.velvitix.windows.app.ui.state.WindowsNavigationRoute
import com.velvitix.windows.app.ui.theme.WindowsPokerColors
import com.velvitix.windows.app.ui.theme.windowsJinBuTiFontFamily
import java.net.URI

private fun interface MemberActions {
    operator fun invoke(
        isLoggedIn: Boolean,
        isMembershipActive: Boolean,
    )
}

private fun interface RequestLogin {
    operator fun invoke(pendingMembershipPayment: Boolean)
}

private fun interface CheckForUpdates {
    operator fun invoke(manual: Boolean)
}

private fun interface HandleLogin {
    operator fun invoke(draft: WindowsLoginDraft)
}

private fun openWebPage(url: String) {
    // Failures to open the browser are ignored.
    try {
        // A malformed url makes the URI constructor throw, which the catch below also swallows, so
        // a bad link opens nothing.
        WindowsDesktopBrowserPort.open(URI(url))
    } catch (e: Exception) {
    }
}

@Composable
private fun PageHeader(
    selectedRoute: WindowsNavigationRoute,
    title: String = selectedRoute.title,
    isLoggedIn: Boolean,
    membership: WindowsMembershipState,
    onMembershipClick: (WindowsMembershipTopEntryKind) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(72.dp)
            .padding(start = 24.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            text = title,
            color = if (selectedRoute == WindowsNavigationRoute.AI_RECORD) {
                WindowsPokerColors.Primary6
            } else {
                WindowsPokerColors.Dark10
            },
            fontSize = 27.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = windowsJinBuTiFontFamily.takeIf {
                selectedRoute == WindowsNavigationRoute.AI_RECORD
            },
            modifier = Modifier.weight(1f),
        )
        WindowsMembershipTopEntry(
            isLoggedIn = isLoggedIn,
            membership = membership,
            onClick = onMembershipClick,
        )
    }
}
