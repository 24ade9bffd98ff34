/*
 * Renders the gate dialog from one WindowsDesktopDialog value. It derives two flags and picks the
 * confirm action, title and body from them.
 */
package com.velvitix.windows.app.ui.components

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.velvitix.windows.app.ui.state.WindowsDesktopDialog
import com.velvitix.windows.app.ui.state.WindowsUiText

/**
 * The recording gate's answer: NEED_VIP and NEED_SVIP offer the upgrade, an unverified membership
 * offers a retry. Every other value reads as NEED_VIP.
 */
@Composable
fun WindowsMembershipGateDialog(
    dialog: WindowsDesktopDialog,
    onDismiss: () -> Unit,
    onRetry: () -> Unit,
    onUpgrade: () -> Unit,
) {
    // unverified is tested before svip wherever both matter, so it alone decides the confirm
    // button and both texts.
    val unverified = dialog == WindowsDesktopDialog.MEMBERSHIP_UNVERIFIED
    val svip = dialog == WindowsDesktopDialog.NEED_SVIP
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = if (unverified) onRetry else onUpgrade) {
                // The label follows the same flag as the action: retry goes with onRetry, and
                // upgrade goes with onUpgrade.
                Text(if (unverified) WindowsUiText.retry else WindowsUiText.upgradeNow)
            }
        },
        dismissButton = {
            OutlinedButton(onClick = onDismiss) {
                // The close button only dismisses. It never triggers a retry or an upgrade.
                Text(WindowsUiText.close)
            }
        },
        title = {
            Text(
                when {
                    unverified -> WindowsUiText.membershipUnverifiedTitle
                    svip -> WindowsUiText.needSvipTitle
                    else -> WindowsUiText.needVipTitle
                },
            )
        },
        text = {
            Text(
                when {
                    unverified -> WindowsUiText.membershipUnverifiedBody
                    svip -> WindowsUiText.svipUpgradeBody
                    else -> WindowsUiText.vipUpgradeBody
                },
            )
        },
        shape = RoundedCornerShape(12.dp),
    )
}
