/*
 * Prepares pixel search regions for special-card scanning and post-processes its hits. Raw area
 * quadruples are clamped and merged into rectangles, and their pixel total can be summed for
 * stats. Hits are thinned by confidence, then replace the recognized cards whose centers they
 * cover. The private box helpers serve both the merge test and the overlap test.
 */
package com.velvitix.recognition.core.inference

import kotlin.math.max
import kotlin.math.min

internal fun mergeSpecialCardSearchAreas(areas: IntArray?, frameWidth: Int, frameHeight: Int): List<SpecialCardPixelBox> {
    // With no area list, the whole frame becomes one search box; an empty array instead yields no
    // boxes.
    if (areas == null) return listOf(SpecialCardPixelBox(0, 0, frameWidth, frameHeight))
    var pending = mutableListOf<SpecialCardPixelBox>()
    var index = 0
    // Reads groups of four as left, top, right, bottom clamped to the frame; a short trailing
    // group is ignored, and empty or inverted boxes are dropped.
    while (index + 3 < areas.size) {
        val roi = SpecialCardPixelBox(
            areas[index].coerceIn(0, frameWidth),
            areas[index + 1].coerceIn(0, frameHeight),
            areas[index + 2].coerceIn(0, frameWidth),
            areas[index + 3].coerceIn(0, frameHeight),
        )
        if (roi.width > 0 && roi.height > 0) pending.add(roi)
        index += 4
    }
    var changed = true
    // Passes repeat until none merges, since a grown box may now fit one placed earlier.
    while (changed) {
        changed = false
        val merged = mutableListOf<SpecialCardPixelBox>()
        for (roi in pending) {
            val target = merged.indexOfFirst { existing ->
                val bounds = union(existing, roi)
                // Merges only when the bounding box adds no area, as with containment or flush
                // overlap: (0,0,10,10) with (5,0,15,10) gives 150 = 100+100-50 and merges, while
                // (5,5,15,15) gives 225 against 175 and stays separate.
                getArea(bounds) == getArea(existing) + getArea(roi) - intersectionArea(existing, roi)
            }
            if (target < 0) {
                merged.add(roi)
            } else {
                merged[target] = union(merged[target], roi)
                changed = true
            }
        }
        pending = merged
    }
    return pending
}

/**
 * Widens to Long before multiplying so large boxes cannot overflow Int.
 */
internal fun totalSpecialCardRoiPixels(rois: List<SpecialCardPixelBox>): Long =
    rois.sumOf { it.width.toLong() * it.height }

internal fun deduplicateSpecialCardHits(hits: List<SpecialCardHit>): List<SpecialCardHit> {
    val accepted = mutableListOf<SpecialCardHit>()
    // Greedy by descending confidence: a candidate is dropped if it covers more than half the
    // smaller box of any kept hit, e.g. 60 pixels shared between a 10x10 and a kept 20x20 box.
    for (candidate in hits.sortedByDescending { it.confidence }) {
        if (candidate.box.width <= 0 || candidate.box.height <= 0) continue
        val duplicate = accepted.any { hit ->
            intersectionArea(candidate.box, hit.box) >
                min(getArea(candidate.box), getArea(hit.box)) * 0.5
        }
        if (!duplicate) accepted.add(candidate)
    }
    return accepted
}

private fun getArea(area: SpecialCardPixelBox): Long =
    area.width.toLong() * area.height.toLong()

private fun intersectionArea(a: SpecialCardPixelBox, b: SpecialCardPixelBox): Long {
    val width = min(a.right, b.right) - max(a.left, b.left)
    val height = min(a.bottom, b.bottom) - max(a.top, b.top)
    return if (width <= 0 || height <= 0) {
        0L
    } else {
        width.toLong() * height.toLong()
    }
}

private fun union(a: SpecialCardPixelBox, b: SpecialCardPixelBox): SpecialCardPixelBox =
    SpecialCardPixelBox(
        min(a.left, b.left),
        min(a.top, b.top),
        max(a.right, b.right),
        max(a.bottom, b.bottom),
    )
internal fun injectSpecialCardDetections(
    cards: List<RecognizedCardModel>,
    hits: List<SpecialCardHit>,
    rawLabel: String,
    classId: Int,
    frameWidth: Int,
    frameHeight: Int,
): List<RecognizedCardModel> {
    if (hits.isEmpty()) return cards
    // Scales normalized card centers to pixels and drops any card centered inside a hit, using
    // half-open edges.
    val filtered = cards.filterNot { card ->
        val centerX = card.bounds.centerX * frameWidth
        val centerY = card.bounds.centerY * frameHeight
        hits.any { hit ->
            centerX >= hit.box.left && centerX < hit.box.right &&
                centerY >= hit.box.top && centerY < hit.box.bottom
        }
    }
    // Each hit becomes a card with frame-normalized bounds, appended after the surviving cards.
    val injected = hits.map { hit ->
        RecognizedCardModel(
            rawLabel = rawLabel,
            confidence = hit.confidence,
            bounds = RecognitionBounds(
                hit.box.left.toFloat() / frameWidth,
                hit.box.top.toFloat() / frameHeight,
                hit.box.width.toFloat() / frameWidth,
                hit.box.height.toFloat() / frameHeight,
            ),
            classId = classId,
        )
    }
    return filtered + injected
}
