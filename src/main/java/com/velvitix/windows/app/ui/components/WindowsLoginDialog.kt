/*
 * Renders a two-step phone login dialog. The first step takes an 11-digit phone number and consent
 * to the agreements, then asks for a code to be sent; the second step takes a 4-digit code and
 * submits it. The dialog keeps no auth state of its own: it reads everything from
 * WindowsAuthUiState and reports each edit and action through callbacks, so the caller must write
 * changes back into that state. The code entry is a hidden BasicTextField whose text and selection
 * are drawn as four digit boxes. sanitizeVerificationCode keeps that input to digits only and maps
 * the cursor, and small helpers choose the selection and which box is active.
 */
package com.velvitix.windows.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvitix.windows.app.account.WindowsAccountFlowState
import com.velvitix.windows.app.ui.controller.WindowsAuthUiState
import com.velvitix.windows.app.ui.theme.WindowsPokerColors

/**
 * Derives the current step, a busy flag and submit readiness from state.flow, then lets those
 * three values gate the fields, buttons, dismissal and keyboard shortcuts.
 */
@Composable
fun WindowsLoginDialog(
    state: WindowsAuthUiState,
    onPhoneChange: (String) -> Unit,
    onAgreementChange: (Boolean) -> Unit,
    onCodeChange: (String) -> Unit,
    onSendCode: () -> Unit,
    onSubmit: () -> Unit,
    onBack: () -> Unit,
    onDismiss: () -> Unit,
    onOpenUserAgreement: () -> Unit,
    onOpenPrivacyPolicy: () -> Unit,
) {
    // AUTHENTICATING counts as the code step, so the code boxes stay on screen (disabled) while
    // the submission runs instead of switching back to the phone form.
    val codeStep = state.flow == WindowsAccountFlowState.CODE_SENT ||
        state.flow == WindowsAccountFlowState.AUTHENTICATING
    // SENDING_CODE is busy but not codeStep, so the phone form stays visible but disabled until
    // the flow moves on to CODE_SENT.
    val busy = state.flow == WindowsAccountFlowState.SENDING_CODE ||
        state.flow == WindowsAccountFlowState.AUTHENTICATING
    // Only lengths are checked here: a 10-character phone, or a 3-digit code, keeps submit
    // disabled; the phone step also needs the agreement box ticked.
    val canSubmit = if (codeStep) {
        state.code.length == 4
    } else {
        state.phone.length == 11 && state.agreementAccepted
    }
    val phoneFocusRequester = remember { FocusRequester() }

    // This effect is keyed on both flags, so it runs again whenever either one changes. The phone
    // field therefore gets focus again after returning from the code step or after a send request
    // ends without moving to the code step.
    LaunchedEffect(codeStep, busy) {
        if (!codeStep && !busy) {
            // Wait one frame so the phone field is attached before requesting focus.
            withFrameNanos { }
            phoneFocusRequester.requestFocus()
        }
    }

    AlertDialog(
        onDismissRequest = {
            if (!busy) {
                // Outside clicks and back presses are ignored while busy, so the dialog cannot
                // close in the middle of a request.
                onDismiss()
            }
        },
        confirmButton = {
            Button(
                onClick = if (codeStep) onSubmit else onSendCode,
                enabled = canSubmit && !busy,
                modifier = Modifier.width(150.dp).height(48.dp),
            ) {
                // The same confirm button sends the code in the phone step and submits in the code
                // step; the dismiss button likewise means back or cancel.
                Text(if (codeStep) "提交" else "发送验证码")
            }
        },
        dismissButton = {
            OutlinedButton(
                onClick = if (codeStep) onBack else onDismiss,
                enabled = !busy,
                modifier = Modifier.width(150.dp).height(48.dp),
            ) {
                Text(if (codeStep) "返回" else "取消")
            }
        },
        title = {
            Text("登录")
        },
        text = {
            Column(
                modifier = Modifier
                    .width(420.dp)
                    .onPreviewKeyEvent { event ->
                        when {
                            // Only KeyDown is handled; every other event type returns false and
                            // passes through unconsumed.
                            event.type != KeyEventType.KeyDown -> false
                            // Enter uses the same canSubmit && !busy gate as the confirm button,
                            // so the keyboard cannot trigger an action the button would refuse.
                            event.key.keyCode == Key.Enter.keyCode && canSubmit && !busy -> {
                                if (codeStep) onSubmit() else onSendCode()
                                true
                            }
                            // Escape calls onDismiss in both steps, whereas the dismiss button
                            // calls onBack in the code step.
                            event.key.keyCode == Key.Escape.keyCode && !busy -> {
                                onDismiss()
                                true
                            }
                            else -> false
                        }
                    },
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                if (codeStep) {
                    Text("请输入收到的 4 位验证码", color = WindowsPokerColors.dark6)
                    VerificationCodeField(
                        value = state.code,
                        onValueChange = onCodeChange,
                        enabled = !busy,
                    )
                    // Resending is allowed only once the countdown in state.resendSeconds reaches
                    // zero; until then the label shows the seconds left.
                    TextButton(
                        onClick = onSendCode,
                        enabled = state.resendSeconds == 0 && !busy,
                    ) {
                        Text(
                            if (state.resendSeconds > 0) {
                                "${state.resendSeconds} 秒后重新发送"
                            } else {
                                "重新发送"
                            },
                        )
                    }
                } else {
                    // The phone text goes to onPhoneChange unfiltered; the "+86 " prefix is
                    // display only and is not part of state.phone.
                    OutlinedTextField(
                        value = state.phone,
                        onValueChange = onPhoneChange,
                        modifier = Modifier.fillMaxWidth().focusRequester(phoneFocusRequester),
                        enabled = !busy,
                        label = { Text("手机号") },
                        placeholder = { Text("请输入 11 位手机号") },
                        prefix = { Text("+86 ") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        singleLine = true,
                    )
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        Checkbox(
                            checked = state.agreementAccepted,
                            onCheckedChange = onAgreementChange,
                            enabled = !busy,
                        )
                        Text("我已阅读并同意", fontSize = 13.sp)
                        Spacer(Modifier.width(4.dp))
                        LinkText("用户协议", onOpenUserAgreement)
                        Text("、", fontSize = 13.sp)
                        LinkText("隐私政策", onOpenPrivacyPolicy)
                    }
                }
                // The error message, if any, appears below the inputs in either step.
                state.errorMessage?.let {
                    Text(it, color = WindowsPokerColors.danger6)
                }
            }
        },
        shape = RoundedCornerShape(12.dp),
    )
}

/**
 * Clickable text used for the agreement links; the vertical padding makes the touch target taller
 * than the 13sp text.
 */
@Composable
private fun LinkText(text: String, onClick: () -> Unit) {
    Text(
        text = text,
        modifier = Modifier.clickable { onClick() }.padding(vertical = 4.dp),
        color = WindowsPokerColors.primary6,
        fontSize = 13.sp,
    )
}

/**
 * Keeps a local TextFieldValue because the String from state carries no selection, and the
 * selection decides the active box and where the caret is drawn.
 */
@Composable
private fun VerificationCodeField(
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean,
) {
    val focusRequester = remember { FocusRequester() }
    var focused by remember { mutableStateOf(false) }
    var fieldValue by remember {
        // On first composition the cursor starts after the last existing digit.
        mutableStateOf(TextFieldValue(value, selection = TextRange(value.length)))
    }

    // Brings in changes made by the parent, such as clearing the code, and keeps the cursor but
    // clamps it to the new length. For example, a cursor at 3 with a new value of "" becomes 0.
    LaunchedEffect(value) {
        // Edits made here are sent to the parent and come back as an equal value; skipping that
        // case avoids resetting the user's selection.
        if (value != fieldValue.text) {
            val end = fieldValue.selection.end.coerceAtMost(value.length)
            fieldValue = TextFieldValue(value, selection = TextRange(end))
        }
    }

    // Takes focus whenever the field becomes enabled, including the first composition, so focus
    // returns to the code after a failed authentication clears busy.
    LaunchedEffect(enabled) {
        if (enabled) {
            focusRequester.requestFocus()
        }
    }

    BasicTextField(
        value = fieldValue,
        onValueChange = { next ->
            val sanitized = sanitizeVerificationCode(next)
            fieldValue = sanitized
            onValueChange(sanitized.text)
        },
        enabled = enabled,
        singleLine = false,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        modifier = Modifier
            .focusRequester(focusRequester)
            .onFocusChanged { focused = it.isFocused },
        decorationBox = { inner ->
            Box {
                // The real text field stays invisible; the digit boxes below render its state.
                Box(modifier = Modifier.size(1.dp).alpha(0f)) {
                    // inner() must still be composed so the field can take focus and keyboard
                    // input; it is shrunk to 1dp and made fully transparent.
                    inner()
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Every box reads the same active index, so exactly one box is highlighted
                    // while the field has focus.
                    val activeIndex = verificationCodeFocusIndex(fieldValue)
                    repeat(4) { index ->
                        val active = focused && index == activeIndex
                        val char = fieldValue.text.getOrNull(index)?.toString().orEmpty()
                        // This is true only for a collapsed cursor placed beyond this box. The
                        // active box normally has cursor == index, so the caret is drawn before
                        // the digit. With a full code the cursor is 4 while the active index is
                        // capped at 3, so the caret is drawn after the last digit. A selected
                        // range always draws the caret before the digit.
                        val caretAfterDigit = fieldValue.selection.start == fieldValue.selection.end &&
                            fieldValue.selection.end > index
                        Surface(
                            modifier = Modifier
                                .width(52.dp)
                                .height(56.dp)
                                .clickable(enabled = enabled) {
                                    // Clicking a box selects the digit in it, so the next
                                    // keystroke replaces that digit. Clicking an empty box puts
                                    // the cursor at the end of the text. Focus is then requested
                                    // so the keyboard input goes to the hidden field.
                                    fieldValue = fieldValue.copy(
                                        selection = verificationCodeSelection(
                                            fieldValue.text,
                                            index,
                                        ),
                                    )
                                    focusRequester.requestFocus()
                                },
                            shape = RoundedCornerShape(6.dp),
                            color = WindowsPokerColors.dark2,
                            border = BorderStroke(
                                width = if (active) 2.dp else 1.dp,
                                color = if (active) WindowsPokerColors.primary6 else WindowsPokerColors.dark4,
                            ),
                        ) {
                            Box(contentAlignment = Alignment.Center) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    if (active && !caretAfterDigit) {
                                        VerificationCodeCaret()
                                    }
                                    Text(char)
                                    if (active && caretAfterDigit) {
                                        VerificationCodeCaret()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        },
    )
}

/**
 * Removes non-digits, keeps the first four digits, and maps each selection end to the number of
 * digits that came before it. For example, "1a23" with the cursor at 4 becomes "123" with the
 * cursor at 3. Pasting "123456" with the cursor at 6 gives "1234" and a cursor at 4, since the
 * count of 6 is capped to the kept length.
 */
internal fun sanitizeVerificationCode(input: TextFieldValue): TextFieldValue {
    // Maps an offset in the raw input to the number of digits before it, capped at the kept text.
    fun digitOffset(text: String, offset: Int): Int {
        // Clamping to the raw text length keeps take() and the count within the input even if the
        // selection is out of range.
        val end = offset.coerceIn(0, input.text.length)
        val count = input.text.take(end).count { it.isDigit() }
        return count.coerceAtMost(text.length)
    }

    // The digits are filtered before take(4), so non-digits never use up one of the four places.
    val filtered = buildString {
        input.text.forEach { ch ->
            if (ch.isDigit()) append(ch)
        }
    }.take(4)
    return TextFieldValue(
        text = filtered,
        selection = TextRange(
            digitOffset(filtered, input.selection.start),
            digitOffset(filtered, input.selection.end),
        ),
    )
}

/**
 * Indices outside 0..3 are clamped. When a digit exists at the position, a one-character range
 * selects it. Otherwise the cursor goes to the end of the text, so clicking box 3 with "12" puts
 * the cursor at 2 and leaves no gaps.
 */
internal fun verificationCodeSelection(value: String, index: Int): TextRange {
    val position = index.coerceIn(0, 3)
    return if (position < value.length) {
        TextRange(position, position + 1)
    } else {
        TextRange(value.length)
    }
}

/**
 * Uses the selection start, so a box selected by a click (i, i+1) stays active at i. The cap at 3
 * keeps the last box active when all four digits are entered.
 */
private fun verificationCodeFocusIndex(value: TextFieldValue): Int {
    val cursor = value.selection.start.coerceIn(0, value.text.length)
    return cursor.coerceAtMost(3)
}

/**
 * A fixed 2dp by 28dp bar in the primary color, drawn before or after a box's digit to mark the
 * cursor.
 */
@Composable
private fun VerificationCodeCaret() {
    Box(
        modifier = Modifier
            .padding(horizontal = 1.dp)
            .width(2.dp)
            .height(28.dp)
            .background(WindowsPokerColors.primary6)
    )
}
