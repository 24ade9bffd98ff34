/*
 * Holds the promotion dialogs: a code input driven entirely by WindowsPromotionUiState and its
 * callbacks, and two read-only dialogs for a bound code and a notice. All of them are built on the
 * shared closeable dialog. The input dialog keeps no state. Each keystroke goes to onCode and
 * comes back only through state.input.
 */
package com.velvitix.windows.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velvitix.windows.app.ui.state.WindowsPromotionUiState
import com.velvitix.windows.app.ui.state.WindowsUiText
import com.velvitix.windows.app.ui.theme.WindowsPokerColors

/**
 * Asks for the four-digit promotion code. A forced prompt has no cancel button.
 */
@Composable
fun WindowsPromotionInputDialog(
    state: WindowsPromotionUiState,
    onCode: (String) -> Unit,
    onSubmit: () -> Unit,
    onDismiss: () -> Unit,
) {
    // onDismissRequest stays wired even for a forced prompt, so an outside click still calls
    // onDismiss. The submit button is enabled only at exactly four characters and only while not
    // submitting. For example, "123" or "12345" keep it off. The length check does not test for
    // digits.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = onSubmit, enabled = state.input.length == 4 && !state.isSubmitting) {
                Text(WindowsUiText.promotionCode)
            }
        },
        dismissButton = {
            if (!state.isForce) {
                // While a submit is in flight, cancel is disabled, as are the field and the submit
                // button.
                OutlinedButton(onClick = onDismiss, enabled = !state.isSubmitting) {
                    Text(WindowsUiText.cancel)
                }
            }
        },
        title = { Text(WindowsUiText.promotionDialogTitle) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    if (state.isForce) WindowsUiText.promotionForceHint else WindowsUiText.promotionOptionalHint,
                    color = WindowsPokerColors.dark6,
                )
                // KeyboardType.Number only hints the keyboard. Any text typed still reaches onCode
                // unfiltered here.
                OutlinedTextField(
                    value = state.input,
                    onValueChange = onCode,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.isSubmitting,
                    placeholder = { Text(WindowsUiText.promotionCodeHint) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                // The error line appears only while errorMessage is non-null.
                state.errorMessage?.let {
                    Text(it, color = WindowsPokerColors.danger6)
                }
            }
        },
        shape = RoundedCornerShape(12.dp),
    )
}

/**
 * Shows the promotion code already bound to the account.
 */
@Composable
fun WindowsPromotionBoundDialog(
    code: String,
    onDismiss: () -> Unit,
) {
    WindowsCloseableDialog(title = WindowsUiText.promotionBoundTitle, onDismiss = onDismiss) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The bound code is shown large in the primary colour, with the hint below it.
            Text(code, color = WindowsPokerColors.primary6, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Text(WindowsUiText.promotionBoundHint, color = WindowsPokerColors.dark6)
        }
    }
}

/**
 * A promotion outcome to acknowledge, such as a successful bind.
 */
@Composable
fun WindowsPromotionNoticeDialog(
    message: String,
    onDismiss: () -> Unit,
) {
    // A null title leaves only the message and the close button.
    WindowsCloseableDialog(title = null, onDismiss = onDismiss) {
        Text(message)
    }
}

/**
 * A dialog whose only action is the close button; clicking outside closes it too.
 */
@Composable
internal fun WindowsCloseableDialog(
    title: String?,
    onDismiss: () -> Unit,
    text: @Composable () -> Unit,
) {
    // A non-null title is wrapped in a Text slot. A null one passes a null slot, so AlertDialog
    // draws no title.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(WindowsUiText.close)
            }
        },
        title = title?.let { { Text(it) } },
        text = text,
        shape = RoundedCornerShape(12.dp),
    )
}
