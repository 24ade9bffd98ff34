/*
 * Fuses preprocess regions that sit side by side. merge derives a pixel gap limit once, then
 * rescans pairs with shouldMerge until no pair qualifies, folding each pair through mergeWith.
 */
package com.velvitix.recognition.core.preprocess

import kotlin.math.ceil

internal object SpecialAreaHorizontalRegionMerger {
    /** 水平合并门限的下限（像素），也是缺少采样信息时的门限。 */
    private const val LEGACY_HORIZONTAL_MERGE_GAP_PX = 10

    /** 按采样列宽换算水平门限时使用的采样步数。 */
    private const val DEFAULT_HORIZONTAL_MERGE_GAP_SAMPLE_POINTS = 8

    /** 横向合并所需的最小垂直重叠比例。 */
    private const val VERTICAL_OVERLAP_RATIO = 0.35

    fun merge(regions: List<PreprocessRegion>, frameWidth: Int, sampleCols: Int): List<PreprocessRegion> {
        val horizontalGapPx = horizontalGapPx(frameWidth, sampleCols)
        val next = regions.toMutableList()
        var changed = true
        // After each merge the scan restarts from the first pair, since the grown box may now
        // reach earlier regions; it ends because each merge shortens the list.
        while (changed) {
            changed = false
            for (index in 0 until next.size) {
                for (otherIndex in index + 1 until next.size) {
                    if (shouldMerge(next[index], next[otherIndex], horizontalGapPx)) {
                        // The result keeps the lower index and the receiver's other fields, such
                        // as source and areaType.
                        next[index] = next[index].mergeWith(next[otherIndex])
                        next.removeAt(otherIndex)
                        changed = true
                        break
                    }
                }
                if (changed) break
            }
        }
        return next
    }

    /**
     * The limit is the width of eight sample columns, rounded up and never below 10 px. Example:
     * 1080 px over 54 columns gives 20 × 8 = 160; a nonpositive width or column count gives 10.
     */
    private fun horizontalGapPx(frameWidth: Int, sampleCols: Int): Int {
        val samplePx = if (frameWidth > 0 && sampleCols > 0) {
            ceil(frameWidth.toDouble() / sampleCols * DEFAULT_HORIZONTAL_MERGE_GAP_SAMPLE_POINTS).toInt()
        } else {
            LEGACY_HORIZONTAL_MERGE_GAP_PX
        }
        return maxOf(LEGACY_HORIZONTAL_MERGE_GAP_PX, samplePx)
    }

    private fun shouldMerge(a: PreprocessRegion, b: PreprocessRegion, horizontalGapPx: Int): Boolean {
        // This is the edge-to-edge distance; boxes that overlap or touch horizontally give 0.
        val horizontalGap = maxOf(0, maxOf(a.bbox.left, b.bbox.left) - minOf(a.bbox.right, b.bbox.right))
        if (horizontalGap > horizontalGapPx) return false
        return verticalOverlapRatio(a.bbox, b.bbox) >= VERTICAL_OVERLAP_RATIO
    }

    private fun verticalOverlapRatio(a: PackedGeometryBox, b: PackedGeometryBox): Double {
        val overlap = maxOf(0, minOf(a.bottom, b.bottom) - maxOf(a.top, b.top))
        // Dividing by the smaller height scores a short box inside a tall one's band as 1.0; the
        // floor of 1 avoids dividing by zero.
        return overlap.toDouble() / maxOf(1, minOf(a.height, b.height))
    }

    private fun PreprocessRegion.mergeWith(other: PreprocessRegion): PreprocessRegion {
        val points = samplePointCount + other.samplePointCount
        // Weighted by sample points, e.g. 0.5 over 10 points and 1.0 over 30 points give 35/40 =
        // 0.875.
        val nextSupport = if (points > 0) {
            ((supportRatio * samplePointCount) + (other.supportRatio * other.samplePointCount)) / points
        } else {
            maxOf(supportRatio, other.supportRatio)
        }
        // The box becomes the bounding union, trackId is cleared, and the smaller stable count is
        // kept.
        return copy(
            regionId = "$regionId+${other.regionId}",
            trackId = null,
            bbox = PackedGeometryBox(
                left = minOf(bbox.left, other.bbox.left),
                top = minOf(bbox.top, other.bbox.top),
                right = maxOf(bbox.right, other.bbox.right),
                bottom = maxOf(bbox.bottom, other.bbox.bottom),
            ),
            supportRatio = nextSupport,
            stableFrameCount = minOf(stableFrameCount, other.stableFrameCount),
            samplePointCount = points,
            evidencePointCount = evidencePointCount + other.evidencePointCount,
        )
    }
}
