/*
 * Pushes a download percentage into observable progress and status text states.
 */
package com.velvitix.windows.app.ui

import androidx.compose.runtime.MutableState

internal class UpdateProgressStatus(
    private val percent: Long,
    private val progressPercent: MutableState<Int?>,
    private val status: MutableState<String?>,
) {
    fun update() {
        progressPercent.value = percent.toInt()
        // At 100 or above, it shows the verifying-package message instead of the download
        // percentage.
        status.value =
            if (percent >= 100L) "正在验证更新包…" else "正在下载更新：$percent%"
    }
}
