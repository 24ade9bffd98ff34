/*
 * Builds the fixed-width left navigation rail: a brand header, one entry for each navigation route
 * except the help center, a help entry pinned to the bottom, and a user panel. The rail keeps no
 * state of its own. The caller passes the current route in as selectedRoute, and every click only
 * reports a route back through onRouteSelected. navRailSelectedRoute decides which entry in the
 * main list is highlighted, while the bottom help item checks the raw route, so both can be
 * highlighted at the same time. NavItem picks and tints an icon for each route, and UserPanel
 * switches its avatar and badge on the profile state.
 */
package com.velvitix.windows.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velvitix.windows.app.ui.state.WindowsNavigationRoute
import com.velvitix.windows.app.ui.state.WindowsProfileUiState
import com.velvitix.windows.app.ui.theme.WindowsPokerColors
import com.velvitix.windows.app.ui.theme.WindowsJinBuTiFontFamily

@Composable
internal fun WindowsNavRail(
    selectedRoute: WindowsNavigationRoute,
    profileState: WindowsProfileUiState,
    onRouteSelected: (WindowsNavigationRoute) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Worked through once for each composition: a selectedRoute of HELP_CENTER comes back as
    // PROFILE here, so the PROFILE item in the list below is the one marked selected.
    val effectiveSelectedRoute = navRailSelectedRoute(selectedRoute)

    // fillMaxHeight gives the inner Column a bounded height, which the weight spacer further down
    // needs in order to push the help entry and user panel to the bottom.
    Surface(
        modifier = modifier
            .width(260.dp)
            .fillMaxHeight(),
        shape = RoundedCornerShape(8.dp),
        color = WindowsPokerColors.dark1,
        border = BorderStroke(1.dp, WindowsPokerColors.dark3),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp, vertical = 20.dp),
        ) {
            Column {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(72.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    WindowsBrandMark(size = 50.dp)
                    Spacer(modifier = Modifier.width(12.dp))
                    Text(
                        text = "AI扑克记牌器",
                        color = WindowsPokerColors.primary6,
                        fontSize = 23.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = WindowsJinBuTiFontFamily,
                    )
                }
                Spacer(modifier = Modifier.height(14.dp))
                // The help center entry is shown separately at the bottom of the rail.
                WindowsNavigationRoute.entries
                    .filterNot { it == WindowsNavigationRoute.HELP_CENTER }
                    .forEach { route ->
                        NavItem(
                            route = route,
                            selected = route == effectiveSelectedRoute,
                            onClick = { onRouteSelected(route) },
                        )
                        // This spacer follows every item, the last one included, so a 10dp gap
                        // always sits above the flexible spacer.
                        Spacer(modifier = Modifier.height(10.dp))
                    }
            }
            // Takes whatever height is left after the header and list. If the content already
            // fills the rail, this spacer gets no height and the bottom items sit directly under
            // the list.
            Spacer(modifier = Modifier.weight(1f))
            // Selection here compares the raw selectedRoute, not effectiveSelectedRoute, so this
            // item lights up only for HELP_CENTER. It passes its own title in place of
            // route.title.
            NavItem(
                route = WindowsNavigationRoute.HELP_CENTER,
                selected = selectedRoute == WindowsNavigationRoute.HELP_CENTER,
                onClick = { onRouteSelected(WindowsNavigationRoute.HELP_CENTER) },
                title = "教学视频",
            )
            Spacer(modifier = Modifier.height(14.dp))
            // Both panel callbacks go through the same onRouteSelected as the list, so the caller
            // handles profile and membership navigation the same way it handles rail entries.
            UserPanel(
                profileState = profileState,
                onProfileClick = { onRouteSelected(WindowsNavigationRoute.PROFILE) },
                onMembershipClick = { onRouteSelected(WindowsNavigationRoute.MEMBERSHIP) },
            )
        }
    }
}

// While the help center is open, the profile entry stays highlighted in the main list.
internal fun navRailSelectedRoute(route: WindowsNavigationRoute): WindowsNavigationRoute {
    // HELP_CENTER is the only route that is remapped; every other route is returned unchanged.
    return if (route == WindowsNavigationRoute.HELP_CENTER) {
        WindowsNavigationRoute.PROFILE
    } else {
        route
    }
}

@Composable
private fun NavItem(
    route: WindowsNavigationRoute,
    selected: Boolean,
    onClick: () -> Unit,
    title: String = route.title,
) {
    // This when is used as an expression over the enum with no else branch, so adding a route to
    // WindowsNavigationRoute stops compilation until a branch is added here.
    val asset = when (route) {
        WindowsNavigationRoute.AI_RECORD -> WindowsProductAsset.AI_RECORD
        WindowsNavigationRoute.PROFILE -> WindowsProductAsset.PROFILE
        WindowsNavigationRoute.MEMBERSHIP -> WindowsProductAsset.SVIP_CROWN
        WindowsNavigationRoute.HELP_CENTER -> WindowsProductAsset.HELP
    }
    // One color drives both the icon tint and the label, so the two always change together on
    // selection.
    val contentColor = if (selected) WindowsPokerColors.primary6 else WindowsPokerColors.dark6
    // A selected item gets a 5% alpha primary fill and a 1dp primary border. An unselected item
    // has no border and uses dark1, the same color as the rail itself.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(66.dp)
            .clickable { onClick() },
        shape = RoundedCornerShape(8.dp),
        color = if (selected) WindowsPokerColors.primary6.copy(alpha = 0.05f) else WindowsPokerColors.dark1,
        border = if (selected) BorderStroke(1.dp, WindowsPokerColors.primary6) else null,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The membership crown keeps its own colors; other icons follow the content color.
            val colorFilter = if (route == WindowsNavigationRoute.MEMBERSHIP) {
                // With a null filter the image draws in its own colors, so the crown looks the
                // same whether or not membership is selected.
                null
            } else {
                ColorFilter.tint(contentColor)
            }
            val modifier = Modifier.size(32.dp)
            // The title also serves as the image's content description, so the help item's
            // overridden title reaches accessibility as well.
            WindowsProductImage(asset, title, modifier, colorFilter = colorFilter)
            Spacer(modifier = Modifier.width(16.dp))
            Text(
                text = title,
                color = contentColor,
                fontSize = 21.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

@Composable
private fun UserPanel(
    profileState: WindowsProfileUiState,
    onProfileClick: () -> Unit,
    onMembershipClick: () -> Unit,
) {
    Column {
        // A 1dp-tall Surface with empty content, drawn as a divider line above the user panel.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp),
            color = WindowsPokerColors.dark3,
        ) {}
        Spacer(modifier = Modifier.height(18.dp))
        // The whole row opens the profile. The membership badge inside it has its own clickable,
        // so taps on the badge go to its own handler.
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onProfileClick),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The corner radius of 27dp is half of the 54dp size, which makes the avatar frame a
            // circle.
            Surface(
                modifier = Modifier.size(54.dp),
                shape = RoundedCornerShape(27.dp),
                color = WindowsPokerColors.dark2,
                border = BorderStroke(1.dp, WindowsPokerColors.dark4),
            ) {
                val asset = if (profileState.isLoggedIn) {
                    WindowsProductAsset.AVATAR_HIGHLIGHT
                } else {
                    WindowsProductAsset.AVATAR
                }
                WindowsProductImage(
                    asset = asset,
                    contentDescription = profileState.displayName,
                    modifier = Modifier.padding(3.dp),
                )
            }
            Spacer(modifier = Modifier.width(12.dp))
            Column {
                // A non-null userId such as "8841" is shown as "ID: 8841". When userId is null,
                // displayName is shown instead.
                Text(
                    text = profileState.userId?.let { "ID: $it" } ?: profileState.displayName,
                    color = WindowsPokerColors.dark6,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = WindowsJinBuTiFontFamily,
                )
                // The membership badge is composed only for logged-in users; when logged out, the
                // only way to reach the membership route from this panel is gone.
                if (profileState.isLoggedIn) {
                    Spacer(modifier = Modifier.height(6.dp))
                    Surface(
                        modifier = Modifier.clickable(onClick = onMembershipClick),
                        shape = RoundedCornerShape(6.dp),
                        color = WindowsPokerColors.dark1,
                        border = BorderStroke(1.dp, WindowsPokerColors.primary6),
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = profileState.membershipLabel,
                                color = WindowsPokerColors.primary6,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Black,
                            )
                        }
                    }
                }
            }
        }
    }
}
