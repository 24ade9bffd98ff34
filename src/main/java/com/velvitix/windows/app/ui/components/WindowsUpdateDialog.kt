/*
 * Shows a modal prompt for a Windows update release, along with helpers that turn release notes
 * and failure reasons into the Chinese text the prompt displays. WindowsUpdateDialog wraps
 * WindowsUpdateDialogContent in a Dialog, and the `required` and `busy` flags together decide
 * whether the user can dismiss it. The header, highlight, progress and notice composables are
 * small building blocks that take only plain values. windowsReleaseHighlights reduces a loosely
 * typed notes map to at most three lines, and windowsUpdateFailureMessage maps a raw reason string
 * to one of four fixed messages.
 */
package com.velvitix.windows.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.velvitix.windows.app.ui.theme.WindowsPokerColors
import com.velvitix.windows.app.update.WindowsUpdateRelease

@Composable
fun WindowsUpdateDialog(
    release: WindowsUpdateRelease,
    required: Boolean,
    busy: Boolean,
    progressPercent: Int?,
    failureMessage: String?,
    onUpdateNow: () -> Unit,
    onLater: () -> Unit,
) {
    // The same condition guards onDismissRequest, the back press and outside clicks, so while the
    // update is required or busy, none of these routes reaches onLater.
    Dialog(
        onDismissRequest = { if (!required && !busy) onLater() },
        properties = DialogProperties(
            dismissOnBackPress = !required && !busy,
            dismissOnClickOutside = !required && !busy,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Turning off usePlatformDefaultWidth lets this chain set the width; widthIn applies
        // first, so the 90% is taken of the clamped range, giving 0.9 × 440 = 396 dp on a wide
        // window, while on a 380 dp window 342 dp is raised back to the 360 dp minimum.
        Surface(
            modifier = Modifier
                .widthIn(min = 360.dp, max = 440.dp)
                .fillMaxWidth(0.9f),
            shape = RoundedCornerShape(12.dp),
            color = WindowsPokerColors.dark1,
            shadowElevation = 20.dp,
            border = BorderStroke(1.dp, WindowsPokerColors.dark3),
        ) {
            // Every piece of state and both callbacks pass through unchanged, and the value built
            // from them is then invoked.
            WindowsUpdateDialogContent(
                release = release,
                required = required,
                failureMessage = failureMessage,
                busy = busy,
                progressPercent = progressPercent,
                onLater = onLater,
                onUpdateNow = onUpdateNow,
            )()
        }
    }
}

@Composable
internal fun UpdateDialogHeader(version: String, required: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // 40 x 40 logo tile
        Surface(
            modifier = Modifier.size(40.dp),
            shape = RoundedCornerShape(10.dp),
            color = WindowsPokerColors.primary11,
        ) {}
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                "AI扑克记牌器",
                color = WindowsPokerColors.dark10,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                "V$version",
                color = WindowsPokerColors.dark6,
                fontSize = 13.sp,
            )
        }
        // A 999 dp corner radius is larger than half the badge height, so the badge draws as a
        // pill; its fill, border and label all switch on `required`.
        Surface(
            shape = RoundedCornerShape(999.dp),
            color = if (required) WindowsPokerColors.primary11 else WindowsPokerColors.dark2,
            border = BorderStroke(1.dp, if (required) WindowsPokerColors.primary9 else WindowsPokerColors.dark3),
        ) {
            Text(
                text = if (required) "需要更新" else "新版本",
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                color = if (required) WindowsPokerColors.primary6 else WindowsPokerColors.dark6,
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * Draws one bullet line of release notes; the 7 dp top padding centres the 6 dp dot on the first
 * 20 sp text line, because (20 − 6) / 2 = 7.
 */
@Composable
internal fun UpdateHighlight(text: String) {
    Row(verticalAlignment = Alignment.Top) {
        Spacer(Modifier.width(2.dp))
        Surface(
            modifier = Modifier
                .padding(top = 7.dp)
                .size(6.dp),
            shape = CircleShape,
            color = WindowsPokerColors.primary6,
        ) {}
        Spacer(Modifier.width(10.dp))
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = WindowsPokerColors.dark7,
            fontSize = 14.sp,
            lineHeight = 20.sp,
        )
    }
}

@Composable
internal fun UpdateProgress(progressPercent: Int?) {
    // Out-of-range input is clamped, so 130 becomes 100 and −5 becomes 0, while null stays null to
    // mean the percentage is unknown.
    val normalizedProgress = progressPercent?.coerceIn(0, 100)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // An unknown percentage draws an empty determinate bar at 0 rather than an indeterminate
        // animation.
        LinearProgressIndicator(
            progress = { (normalizedProgress ?: 0) / 100f },
            modifier = Modifier
                .fillMaxWidth()
                .height(6.dp)
                .clip(CircleShape),
            color = WindowsPokerColors.primary6,
            trackColor = WindowsPokerColors.dark3,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Only an exact 100 switches the label to the verification text; null and every value
            // from 0 to 99 show the download text.
            Text(
                text = when {
                    normalizedProgress == null -> "正在下载更新…"
                    normalizedProgress == 100 -> "正在进行安全验证…"
                    else -> "正在下载更新…"
                },
                modifier = Modifier.weight(1f),
                color = WindowsPokerColors.dark6,
                fontSize = 12.sp,
            )
            // The numeric percentage appears only when one is known.
            normalizedProgress?.let {
                Text(
                    text = "$it%",
                    color = WindowsPokerColors.primary6,
                    fontSize = 12.sp,
                )
            }
        }
    }
}

/**
 * Draws an empty full-width rounded panel in the dark2 colour.
 */
@Composable
internal fun SecurityNotice() {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = WindowsPokerColors.dark2,
    ) {}
}

/**
 * Keys are tried in list order, and the first key that flattens to any text wins, returning its
 * first three lines without removing duplicates. For example, {"en": "x", "zh": "- A\n- B"} gives
 * [A, B]. Only when every preferred key yields nothing are all values flattened in map order,
 * de-duplicated and cut to three. An empty map returns an empty list.
 */
internal fun windowsReleaseHighlights(releaseNotes: Map<String, Any?>): List<String> {
    // Prefer localized or well-known note keys, then fall back to all values.
    val preferredKeys = listOf("zh-CN", "zh_CN", "zh", "highlights", "items", "default", "summary")
    for (key in preferredKeys) {
        val highlights = flattenReleaseNotes(releaseNotes[key])
        if (highlights.isNotEmpty()) return highlights.take(3)
    }
    return releaseNotes.values
        .flatMap(::flattenReleaseNotes)
        .distinct()
        .take(3)
}

/**
 * Strings are split into lines, trimmed, and stripped of any run of leading '-', '•' or '·'
 * characters, so "  - Faster\n\n• Fixes" gives [Faster, Fixes]. Collections and map values are
 * flattened recursively, and map keys are ignored. Any other type contributes nothing.
 */
private fun flattenReleaseNotes(value: Any?): List<String> = when (value) {
    is String -> value
        .lineSequence()
        .map { line -> line.trim().trimStart('-', '•', '·').trim() }
        .filter(String::isNotEmpty)
        .toList()
    is Collection<*> -> value.flatMap(::flattenReleaseNotes)
    is Map<*, *> -> value.values.flatMap(::flattenReleaseNotes)
    else -> emptyList()
}

/**
 * The checks run top to bottom and the first match wins; all of them are case-insensitive.
 */
internal fun windowsUpdateFailureMessage(reason: String): String = when {
    reason.startsWith("network_", ignoreCase = true) ||
        listOf("transport", "download http", "download body", "resume response").any {
            reason.contains(it, ignoreCase = true)
        } -> "暂时无法连接更新服务，请检查网络后重试。"

    // Because the network check runs first, a reason such as "download http sha256" gets the
    // connection message, not the verification message.
    listOf("sha256", "hash", "publisher", "signature", "artifact", "download_url").any {
        reason.contains(it, ignoreCase = true)
    } -> "更新包未通过安全验证，已停止更新。请稍后重试。"

    // This is a plain substring test, so any reason still unmatched that contains "os" anywhere,
    // such as "unsupported_os", gets the version message.
    reason.contains("os", ignoreCase = true) ->
        "此更新暂不适用于当前 Windows 版本。"

    else ->
        "更新没有完成，当前版本和个人设置不受影响。"
}
