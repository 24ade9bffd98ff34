/*
 * Converts detections made on a packed canvas back into normalized coordinates of the original
 * capture, then removes duplicates. Each card's normalized box is scaled to canvas pixels and
 * matched to the manifest tile it overlaps most. It is clipped to that tile, rescaled linearly
 * into the tile's source rectangle and renormalized by the original size. Cards that overlap no
 * tile are dropped. The mapped list then goes through greedy suppression ordered by confidence.
 */
package com.velvitix.recognition.core.postprocess

import com.velvitix.recognition.core.inference.RecognitionBounds
import com.velvitix.recognition.core.inference.RecognizedCardModel
import com.velvitix.recognition.core.preprocess.PackedGeometryBox
import com.velvitix.recognition.core.preprocess.PackedGeometryManifest
import com.velvitix.recognition.core.preprocess.PackedGeometryTile
import kotlin.math.max
import kotlin.math.min

/**
 * Maps detection outputs back to original-capture coordinates.
 *
 * Normalized model boxes are first converted to the packed canvas. The packed
 * manifest tile with the largest overlap maps that canvas box back into the
 * original capture pixel space.
 */
class DetectionCoordinateMapper(
    private val splitNmsThreshold: Float = 0.45f,
    private val splitCandidateCoverageThreshold: Float = 0.7f
) {
    /**
     * Full-frame results are returned unchanged, with no mapping or suppression.
     */
    fun mapFullFrame(cards: List<RecognizedCardModel>): List<RecognizedCardModel> = cards

    fun mapPacked(
        cards: List<RecognizedCardModel>,
        manifest: PackedGeometryManifest,
        originalWidth: Int,
        originalHeight: Int
    ): List<RecognizedCardModel> {
        val mapped = cards.mapNotNull { card ->
            val canvasBox = normalizedToCanvas(card.bounds, manifest.canvasSize)
            // With every overlap zero, maxByOrNull still returns the first tile and the next step
            // drops the card; an empty tile list drops it here.
            val tile = manifest.tiles.maxByOrNull { overlapArea(canvasBox, it.packedBBox) } ?: return@mapNotNull null
            // Clipping discards any part lying over a neighbouring tile, so that part is not
            // mapped through the wrong tile's scale.
            val clipped = intersection(canvasBox, tile.packedBBox) ?: return@mapNotNull null
            val original = canvasToSource(clipped, tile.packedBBox, tile.sourceBBox)
            // The track id and area type come from the chosen tile, and a blank region id becomes
            // null. The floor of 1 on the original size avoids division by zero.
            card.copy(
                bounds = RecognitionBounds(
                    x = original.left.toFloat() / originalWidth.coerceAtLeast(1),
                    y = original.top.toFloat() / originalHeight.coerceAtLeast(1),
                    width = original.width.toFloat() / originalWidth.coerceAtLeast(1),
                    height = original.height.toFloat() / originalHeight.coerceAtLeast(1)
                ),
                sourceTrackId = tile.trackId,
                sourceRegionId = tile.sourceRegionId.ifBlank { null },
                sourceAreaType = tile.areaType
            )
        }
        // Suppression runs after mapping, so boxes from different tiles are compared in one shared
        // coordinate space.
        return nms(mapped)
    }

    private fun normalizedToCanvas(bounds: RecognitionBounds, size: Int): PackedGeometryBox {
        // For example, x 0.25 and width 0.5 on a 640 canvas give left 160 and right 480; toInt
        // truncates fractional pixels.
        val canvas = size.coerceAtLeast(1)
        return PackedGeometryBox(
            left = (bounds.x * canvas).toInt(),
            top = (bounds.y * canvas).toInt(),
            right = ((bounds.x + bounds.width) * canvas).toInt(),
            bottom = ((bounds.y + bounds.height) * canvas).toInt()
        )
    }

    private fun canvasToSource(
        box: PackedGeometryBox,
        packed: PackedGeometryBox,
        source: PackedGeometryBox
    ): PackedGeometryBox {
        // For example, a packed width of 100 and a source width of 300 give sx 3, so a box edge 10
        // px inside the packed tile lands 30 px inside the source. coerceIn then keeps every edge
        // within the source rectangle.
        val sx = source.width.toDouble() / packed.width.coerceAtLeast(1)
        val sy = source.height.toDouble() / packed.height.coerceAtLeast(1)
        return PackedGeometryBox(
            left = (source.left + ((box.left - packed.left) * sx).toInt()).coerceIn(source.left, source.right),
            top = (source.top + ((box.top - packed.top) * sy).toInt()).coerceIn(source.top, source.bottom),
            right = (source.left + ((box.right - packed.left) * sx).toInt()).coerceIn(source.left, source.right),
            bottom = (source.top + ((box.bottom - packed.top) * sy).toInt()).coerceIn(source.top, source.bottom)
        )
    }

    private fun intersection(a: PackedGeometryBox, b: PackedGeometryBox): PackedGeometryBox? {
        val left = max(a.left, b.left)
        val top = max(a.top, b.top)
        val right = min(a.right, b.right)
        val bottom = min(a.bottom, b.bottom)
        // Boxes that only touch edges have zero area and yield null.
        return if (right > left && bottom > top) PackedGeometryBox(left, top, right, bottom) else null
    }

    private fun overlapArea(a: PackedGeometryBox, b: PackedGeometryBox): Int =
        intersection(a, b)?.area ?: 0

    private fun nms(cards: List<RecognizedCardModel>): List<RecognizedCardModel> {
        val kept = mutableListOf<RecognizedCardModel>()
        // Cards are kept greedily, highest confidence first, and the stable sort keeps input order
        // on ties. A candidate is dropped if its IoU with a kept box reaches the threshold, or if
        // most of its own area lies inside one. For example, a box of area 0.01 inside a kept box
        // of area 0.1 has IoU 0.1 but coverage 1.0, so it is dropped.
        cards.sortedByDescending { it.confidence }.forEach { candidate ->
            val duplicate = kept.any { reference ->
                iou(reference.bounds, candidate.bounds) >= splitNmsThreshold ||
                    coverage(candidate.bounds, reference.bounds) >= splitCandidateCoverageThreshold
            }
            if (!duplicate) kept += candidate
        }
        return kept
    }

    private fun iou(a: RecognitionBounds, b: RecognitionBounds): Float {
        val left = max(a.x, b.x)
        val top = max(a.y, b.y)
        val right = min(a.right, b.right)
        val bottom = min(a.bottom, b.bottom)
        // Negative spans mean no overlap and are clamped to zero.
        val inter = (right - left).coerceAtLeast(0f) * (bottom - top).coerceAtLeast(0f)
        val union = a.width * a.height + b.width * b.height - inter
        return if (union > 0f) inter / union else 0f
    }

    private fun coverage(candidate: RecognitionBounds, kept: RecognitionBounds): Float {
        val left = max(candidate.x, kept.x)
        val top = max(candidate.y, kept.y)
        val right = min(candidate.right, kept.right)
        val bottom = min(candidate.bottom, kept.bottom)
        val inter = (right - left).coerceAtLeast(0f) * (bottom - top).coerceAtLeast(0f)
        val candidateArea = candidate.width * candidate.height
        // The measure is asymmetric: a large candidate over a small kept box scores low, so only
        // the contained box is suppressed.
        return if (candidateArea > 0f) inter / candidateArea else 0f
    }
}
