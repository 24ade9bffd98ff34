package com.velvitix.recognition.core.preprocess

/**
 * pack 画布的清单。
 * PackingManifest: manifest of the pack canvas.
 *
 * @property canvasSize 画布边长（正方形画布）。 / Canvas edge length (square canvas).
 * @property tiles 画布上的 tile 清单。 / Placed tile entries.
 * @property globalScale 全局缩放倍数（默认 1.0）。 / Global scale (defaults to 1.0).
 * @property scaleMode 缩放模式字面量（默认 original）。 / Scale mode tag (defaults to original).
 * @property canonicalFrame 规范化正式输入坐标契约。 / Canonical formal input coordinate contract.
 * @property layoutBounds 实际布局边界。 / Actual layout bounds.
 * @property canvasUtilization 画布利用率。 / Canvas utilization.
 */
data class PackingManifest(
    val canvasSize: Int,
    val tiles: List<PackedTile>,
    val globalScale: Double = 1.0,
    val scaleMode: String = "original",
    val canonicalFrame: CanonicalPackingFrame? = null,
    val layoutBounds: PackedGeometryBox? = null,
    val canvasUtilization: Double = 0.0
)
