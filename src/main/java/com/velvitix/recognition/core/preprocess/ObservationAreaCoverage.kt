/*
 * Finds which named frame areas are covered by the source boxes of a packed manifest's tiles. Each
 * normalized area is scaled to a clamped pixel box. Every tile box is then tested against every
 * area box for an overlap with positive area. Matching keys are returned in snake_case, in the
 * order they are first hit.
 */
package com.velvitix.recognition.core.preprocess

import kotlin.math.ceil
import kotlin.math.floor

object ObservationAreaCoverage {
    fun observedAreasForPackedManifest(
        manifest: PackedGeometryManifest,
        areas: Map<String, NormalizedAreaRect>,
        frameWidth: Int,
        frameHeight: Int
    ): Set<String> {
        // With no tiles or no areas, the result is empty and nothing is scaled.
        if (manifest.tiles.isEmpty() || areas.isEmpty()) return emptySet()
        val areaBoxes = areas.mapValues { (_, rect) ->
            toPixelBox(rect, frameWidth, frameHeight)
        }
        val observed = linkedSetOf<String>()
        manifest.tiles.forEach { tile ->
            areaBoxes.forEach { (areaKey, areaBox) ->
                if (intersects(tile.sourceBBox, areaBox)) {
                    // The set keeps each key once even when several tiles hit the same area.
                    observed += toLuaAreaKey(areaKey)
                }
            }
        }
        return observed
    }

    fun allAreas(areas: Map<String, NormalizedAreaRect>): Set<String> =
        areas.keys.mapTo(linkedSetOf()) { toLuaAreaKey(it) }

    // Converts camelCase keys to snake_case.
    fun toLuaAreaKey(areaKey: String): String = buildString {
        areaKey.forEachIndexed { index, ch ->
            if (ch.isUpperCase()) {
                // A leading capital gets no underscore, so "HandArea" becomes "hand_area" and
                // "leftPanel" becomes "left_panel".
                if (index > 0) append('_')
                append(ch.lowercaseChar())
            } else {
                append(ch)
            }
        }
    }

    private fun toPixelBox(
        rect: NormalizedAreaRect,
        frameWidth: Int,
        frameHeight: Int
    ): PackedGeometryBox {
        // Flooring the start and ceiling the end widen the box outward to whole pixels; x=0.25 and
        // width=0.5 on a 10-pixel frame give 2..8.
        val left = floor(rect.x.toDouble() * frameWidth).toInt().coerceIn(0, frameWidth)
        val top = floor(rect.y.toDouble() * frameHeight).toInt().coerceIn(0, frameHeight)
        val right = ceil((rect.x + rect.width).toDouble() * frameWidth).toInt().coerceIn(0, frameWidth)
        val bottom = ceil((rect.y + rect.height).toDouble() * frameHeight).toInt().coerceIn(0, frameHeight)
        return PackedGeometryBox(left, top, right, bottom)
    }

    /**
     * The strict less-than means boxes that only share an edge do not intersect.
     */
    private fun intersects(box: PackedGeometryBox, other: PackedGeometryBox): Boolean =
        maxOf(box.left, other.left) < minOf(box.right, other.right) &&
            maxOf(box.top, other.top) < minOf(box.bottom, other.bottom)
}
