package com.velvitix.windows.app.ui.components

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.velvitix.windows.app.ui.state.WindowsUiText

/**
 * Tells the user that the account signed in elsewhere. Logging in again is the only way out, so
 * outside clicks do not close it.
 */
@Composable
fun WindowsDeviceMismatchDialog(
    onConfirm: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {
            Button(onClick = onConfirm) {
                Text(WindowsUiText.loginAgain)
            }
        },
        title = { Text(WindowsUiText.deviceMismatchTitle) },
        text = { Text(WindowsUiText.deviceMismatchBody) },
        shape = RoundedCornerShape(12.dp),
    )
}
