package com.velvitix.windows.app.replay

/**
 * Windows replay runner 的最小聚合结果。
 *
 * 该模型只保存帧数、识别数和逐帧摘要，不持有点击目标、坐标或会话标识。
 */
data class WindowsReplaySummary(
    val frameCount: Int,
    val recognizedCount: Int,
    val frames: List<WindowsReplayFrameSummary>,
)
