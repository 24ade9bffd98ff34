/*
 * Builds the body of an update dialog as one Compose column. Every headline, text, panel and
 * button in it is picked from four inputs: a failure message, a busy flag, a required flag and an
 * optional progress percent. Each time the column is recomposed it is rebuilt from the values the
 * class was created with. In the text choices a failure outranks busy, and busy outranks required.
 * Release notes pass through windowsReleaseHighlights and appear only when there is no failure,
 * and the two callbacks are used only by the buttons.
 */
package com.velvitix.windows.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvitix.windows.app.ui.theme.WindowsPokerColors
import com.velvitix.windows.app.ui.theme.WindowsJinBuTiFontFamily
import com.velvitix.windows.app.update.WindowsUpdateRelease

/**
 * All state is held in read-only constructor values, so showing new progress or a new failure
 * needs a new instance built with the new values.
 */
internal class WindowsUpdateDialogContent(
    private val release: WindowsUpdateRelease,
    private val required: Boolean,
    private val failureMessage: String?,
    private val busy: Boolean,
    private val progressPercent: Int?,
    private val onLater: () -> Unit,
    private val onUpdateNow: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.padding(24.dp)) {
            UpdateDialogHeader(version = release.version, required = required)
            Spacer(modifier = Modifier.height(20.dp))
            Text(
                text = when {
                    // The branches are checked in order, so a failure message wins even when busy
                    // is also true. For example, failureMessage set and busy true gives the
                    // failure heading, not the busy one.
                    failureMessage != null -> "更新没有完成"
                    busy -> "正在准备新版本"
                    required -> "更新后继续记牌"
                    else -> "新版已经准备好了"
                },
                color = WindowsPokerColors.dark10,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = WindowsJinBuTiFontFamily,
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = failureMessage ?: when {
                    busy -> "下载与安全验证将自动完成，请保持应用开启。"
                    required -> "此版本包含必要的兼容性更新，完成后即可继续使用。"
                    else -> "更新由应用自动下载并验证，个人设置不会受到影响。"
                },
                color = WindowsPokerColors.dark6,
                fontSize = 14.sp,
                lineHeight = 21.sp,
            )

            if (failureMessage != null) {
                Spacer(modifier = Modifier.height(16.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    color = WindowsPokerColors.danger6.copy(alpha = 0.08f),
                    border = BorderStroke(1.dp, WindowsPokerColors.danger6.copy(alpha = 0.55f)),
                ) {
                    Text(
                        text = failureMessage,
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                        color = WindowsPokerColors.danger6,
                        fontSize = 13.sp,
                        lineHeight = 20.sp,
                    )
                }
            }

            // Highlights are worked out on every recomposition but left out whenever
            // failureMessage is set, even if the notes give a non-empty list.
            val highlights = windowsReleaseHighlights(release.releaseNotes)
            if (highlights.isNotEmpty() && failureMessage == null) {
                Spacer(modifier = Modifier.height(18.dp))
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    highlights.forEach { UpdateHighlight(it) }
                }
            }

            if (busy) {
                Spacer(modifier = Modifier.height(22.dp))
                // progressPercent is passed on as it is, including null, and UpdateProgress
                // decides how to show an unknown percent.
                UpdateProgress(progressPercent = progressPercent)
            }

            Spacer(modifier = Modifier.height(20.dp))
            SecurityNotice()

            Spacer(modifier = Modifier.height(22.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.End),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The dismiss button appears only for an optional update with no work in progress.
                // A required or busy dialog offers no way to dismiss it from this content. After a
                // failure the button switches to its retry label.
                if (!required && !busy) {
                    OutlinedButton(
                        onClick = onLater,
                        modifier = Modifier.heightIn(min = 44.dp),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = WindowsPokerColors.dark7),
                        border = BorderStroke(1.dp, WindowsPokerColors.dark4),
                    ) {
                        Text(if (failureMessage == null) "稍后处理" else "稍后重试")
                    }
                }
                // This button is always shown but is disabled while busy, with its own disabled
                // colours, so onUpdateNow cannot be fired again during an update.
                Button(
                    onClick = onUpdateNow,
                    modifier = Modifier.heightIn(min = 44.dp),
                    enabled = !busy,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = WindowsPokerColors.primary6,
                        contentColor = WindowsPokerColors.dark0,
                        disabledContainerColor = WindowsPokerColors.primary10,
                        disabledContentColor = WindowsPokerColors.dark6,
                    ),
                ) {
                    Text(
                        when {
                            // While busy the label carries the percent when one is known: 42 gives
                            // "正在更新 42%", and null gives the label without a number.
                            busy -> progressPercent?.let { "正在更新 ${it}%" } ?: "正在更新"
                            failureMessage != null -> "重新下载并验证"
                            else -> "下载并验证更新"
                        },
                    )
                }
            }
        }
    }
}
