package com.velvitix.recognition.core.benchmark

/**
 * 基准测试用的检测框，以 `(x, y, width, height)` 表示。
 */
data class RuntimeBenchmarkBox(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
) {
    /**
     * right and bottom are derived edges. For example, x=10 with width=5 gives right=15.
     */
    val right: Float get() = x + width
    val bottom: Float get() = y + height
}
