/*
 * Plans how a frame's regions are cropped, scaled and packed into one square canvas, or chooses a
 * full-frame fallback. Each region is clamped and padded to the frame, then may be cut into two
 * halves or into several overlapping strips, and every resulting tile gets a sequential id.
 * Placement is tried three times: a 320 canvas at the canonical scale, a 640 canvas at the
 * canonical scale, and a 640 canvas with a scale floor of 0.25. For each attempt, evaluateCanvas
 * caps each tile's scale, findBestLayout binary-searches how far toward those caps tiles can grow,
 * and layoutOrdered places them in rows. The planner keeps no state between calls.
 */
package com.velvitix.recognition.core.preprocess

import kotlin.math.ceil
import kotlin.math.roundToInt

class PackedRegionPlanner {
    fun plan(
        regions: List<PreprocessRegion>,
        frameWidth: Int,
        frameHeight: Int,
        config: PackingConfig
    ): PackingPlanResult {
        // The frame's scale is limited to 0.25..1.0, so 0.1 becomes 0.25 and 1.3 becomes 1.0.
        // Without a canonical frame the scale is 1.0.
        val canonicalScale = config.canonicalFrame?.scale?.coerceIn(MIN_GLOBAL_DOWNSCALE, MAX_SOURCE_SCALE)
            ?: MAX_SOURCE_SCALE
        // The canonical-fit mode is used only when the frame actually shrinks content below 1.0. A
        // canonical frame at scale 1.0 is reported as original.
        val canonicalScaleMode = if (config.canonicalFrame != null && canonicalScale < MAX_SOURCE_SCALE) {
            SCALE_CANONICAL_FRAME_FIT
        } else {
            SCALE_ORIGINAL
        }
        // With no regions the result is a packed manifest at the configured target size, with no
        // tiles and no candidate summaries.
        if (regions.isEmpty()) {
            val manifest = PackingManifest(
                canvasSize = config.targetSize,
                tiles = emptyList(),
                globalScale = canonicalScale,
                scaleMode = canonicalScaleMode,
                canonicalFrame = config.canonicalFrame
            )
            return PackingPlanResult(PackingDecision.PACKED, manifest)
        }

        // Ids are given after splitting, so numbering runs across all regions: two regions where
        // the first splits in two give tile-0, tile-1, tile-2.
        val sourceTiles = regions
            .flatMap { region -> splitIfNeeded(region, frameWidth, frameHeight, config) }
            .mapIndexed { index, tile -> tile.copy(tileId = "tile-$index") }

        val summary = mutableListOf<PackingCandidateSummary>()
        // The first attempt never scales a tile below the canonical scale. If it succeeds, no
        // larger canvas is tried.
        val canonicalOnly320 = evaluateCanvas(
            sourceTiles = sourceTiles,
            config = config,
            canvasSize = 320,
            canonicalScale = canonicalScale,
            allowBelowCanonicalScale = false,
            scaleMode = canonicalScaleMode
        )
        summary += canonicalOnly320.summary
        if (canonicalOnly320.manifest != null) {
            return PackingPlanResult(PackingDecision.PACKED, canonicalOnly320.manifest, summary.toList())
        }

        val canonicalOnly640 = evaluateCanvas(
            sourceTiles = sourceTiles,
            config = config,
            canvasSize = 640,
            canonicalScale = canonicalScale,
            allowBelowCanonicalScale = false,
            scaleMode = canonicalScaleMode
        )
        // The summary of the canonical 640 attempt is appended only when that attempt is accepted.
        if (canonicalOnly640.manifest != null) {
            summary += canonicalOnly640.summary
            return PackingPlanResult(PackingDecision.PACKED, canonicalOnly640.manifest, summary.toList())
        }

        // The last attempt keeps the 640 canvas but lowers the floor to 0.25. Its mode records
        // whether that is below a canonical frame or a plain downscale.
        val minimumScaleAttempt = evaluateCanvas(
            sourceTiles = sourceTiles,
            config = config,
            canvasSize = 640,
            canonicalScale = canonicalScale,
            allowBelowCanonicalScale = true,
            scaleMode = if (config.canonicalFrame != null) SCALE_CANONICAL_EXTRA_DOWNSCALE else SCALE_DOWNSCALED
        )
        summary += minimumScaleAttempt.summary
        if (minimumScaleAttempt.manifest != null) {
            return PackingPlanResult(PackingDecision.PACKED, minimumScaleAttempt.manifest, summary.toList())
        }

        // When all three attempts fail, the result carries no tiles, the fallback decision and the
        // summaries collected so far.
        val fullFrameManifest = PackingManifest(
            canvasSize = 640,
            tiles = emptyList(),
            globalScale = canonicalScale,
            scaleMode = SCALE_FALLBACK,
            canonicalFrame = config.canonicalFrame
        )
        return PackingPlanResult(PackingDecision.FULL_FRAME_FALLBACK, fullFrameManifest, summary.toList())
    }

    /**
     * Returns one tile for the padded box, or several tiles that cover it from left to right. A
     * region is split only when splitting is enabled and both the shape test and the coverage test
     * pass. Hand regions use their own thresholds and tile widths.
     */
    private fun splitIfNeeded(
        region: PreprocessRegion,
        frameWidth: Int,
        frameHeight: Int,
        config: PackingConfig
    ): List<SourceTile> {
        // The box is clamped before padding, so padding grows the in-frame part, and the padded
        // sides are clamped to the frame again.
        val bbox = clamp(region.bbox, frameWidth, frameHeight).expand(
            padding = config.sourcePadding,
            maxWidth = frameWidth,
            maxHeight = frameHeight
        )
        // A zero-height box gets aspect ratio 0, so it fails any positive aspect threshold and
        // stays whole.
        val aspectRatio = if (bbox.height > 0) bbox.width.toDouble() / bbox.height.toDouble() else 0.0
        val widthRatio = bbox.width.toDouble() / frameWidth.coerceAtLeast(1).toDouble()
        val overlaySplit = config.overlaySplit
        if (!overlaySplit.enabled) {
            return listOf(region.singleTile(bbox))
        }
        // A region counts as a hand region by either its source string or its area type. Either
        // match switches every threshold below to the hand settings.
        val dealerHandRegion = region.source == "hand_active_region_1fps" || region.areaType == "dealer_hand"
        val aspectRatioThreshold = if (dealerHandRegion) {
            overlaySplit.handAspectRatioThreshold
        } else {
            overlaySplit.aspectRatioThreshold
        }
        val minWidthRatio = if (dealerHandRegion) {
            overlaySplit.handMinWidthRatio
        } else {
            overlaySplit.minWidthRatio
        }
        // Only regions that are both wide enough in shape and in frame coverage get split.
        val needsSplit = !(aspectRatio < aspectRatioThreshold) && !(widthRatio < minWidthRatio)
        if (!needsSplit) {
            return listOf(region.singleTile(bbox))
        }

        // For hand regions the nominal tile width is a share of the frame width, but never less
        // than the box height. For other regions it is half the box width, rounded up: 301 gives
        // 151.
        val maxDrawableWidth = if (dealerHandRegion) {
            (frameWidth * overlaySplit.handMaxTileWidthRatio).roundToInt().coerceAtLeast(bbox.height)
        } else {
            ((bbox.width + 1) / 2).coerceAtLeast(1)
        }
        val overlap = overlaySplit.overlapPx.coerceAtLeast(0)
        // Stride is how far each tile start moves. The overlap is subtracted so neighbouring tiles
        // share pixels, and the value stays at least 1 so tiles always move forward.
        val stride = (maxDrawableWidth - overlap).coerceAtLeast(1)
        // For hand regions, ceil((width - overlap) / stride) tiles are made, limited to at least 2
        // and at most the larger of 2 and maxOverlayTiles. Example: frame 1000, ratio 0.3, height
        // 100, overlap 20, box width 900 gives nominal 300 and stride 280, so (880 + 279) / 280 =
        // 4 tiles.
        val tileCount = if (dealerHandRegion) {
            val width = (bbox.width - overlap).coerceAtLeast(1)
            ((width + stride - 1) / stride).coerceIn(2, overlaySplit.maxOverlayTiles.coerceAtLeast(2))
        } else {
            2
        }
        val groupId = if (dealerHandRegion) "overlay-${region.regionId}" else "split-${region.regionId}"
        val tiles = (0 until tileCount).map { index ->
            val left = if (index == 0) {
                bbox.left
            } else {
                (bbox.left + index * stride - overlap).coerceAtLeast(bbox.left)
            }
            val right = if (index == tileCount - 1) {
                bbox.right
            } else {
                (bbox.left + index * stride + maxDrawableWidth).coerceAtMost(bbox.right)
            }
            // The id stays blank here and is filled with its sequential value in plan.
            SourceTile(
                tileId = "",
                region = region,
                sourceBBox = PackedGeometryBox(left, bbox.top, right, bbox.bottom),
                splitGroupId = groupId,
                splitPart = if (dealerHandRegion) index.toString() else if (index == 0) "left" else "right",
                overlayGroupId = if (dealerHandRegion) groupId else null,
                overlayIndex = if (dealerHandRegion) index else null,
                overlayCount = if (dealerHandRegion) tileCount else null,
                overlayOverlapPx = if (dealerHandRegion) overlap else null
            )
        }
        return tiles
    }

    /**
     * Wraps an unsplit box with every split and overlay field set to null.
     */
    private fun PreprocessRegion.singleTile(bbox: PackedGeometryBox): SourceTile {
        return SourceTile(
            tileId = "",
            region = this,
            sourceBBox = bbox,
            splitGroupId = null,
            splitPart = null,
            overlayGroupId = null,
            overlayIndex = null,
            overlayCount = null,
            overlayOverlapPx = null
        )
    }

    /**
     * Tests whether every tile fits on a canvas of this size without going below the scale floor.
     * It returns a manifest with an accepted summary, or only a rejected summary with a reason.
     */
    private fun evaluateCanvas(
        sourceTiles: List<SourceTile>,
        config: PackingConfig,
        canvasSize: Int,
        canonicalScale: Double,
        allowBelowCanonicalScale: Boolean,
        scaleMode: String
    ): CanvasAttempt {
        // The drawable side excludes the outer padding on both edges. A 320 canvas with padding 8
        // leaves 304.
        val drawable = canvasSize - (config.outerPadding * 2)
        if (drawable <= 0) {
            return rejected(canvasSize, "invalid_canvas", sourceTiles.size)
        }
        // Tiles are never enlarged above 1.0, even when maxScale is larger, and the limit never
        // falls below epsilon.
        val hardScaleLimit = minOf(1.0, config.maxScale).coerceAtLeast(SCALE_EPSILON)
        // A tile's cap is the largest scale at which both of its sides fit the drawable area. For
        // an 800x200 tile and 304 drawable, that is min(1, 0.38, 1.52) = 0.38.
        val tileScaleLimits = sourceTiles.map { tile ->
            val width = tile.sourceBBox.width.coerceAtLeast(1)
            val height = tile.sourceBBox.height.coerceAtLeast(1)
            minOf(hardScaleLimit, drawable.toDouble() / width, drawable.toDouble() / height)
                .coerceAtLeast(SCALE_EPSILON)
        }
        val minAllowedScale = if (allowBelowCanonicalScale) {
            MIN_GLOBAL_DOWNSCALE
        } else {
            canonicalScale
        }

        // If any tile's cap is below the floor, no layout can work. At the canonical scale of 1.0,
        // the 800x200 tile above is rejected here at 320.
        if (tileScaleLimits.any { it + SCALE_EPSILON < minAllowedScale }) {
            return rejected(
                canvasSize = canvasSize,
                reason = if (allowBelowCanonicalScale) "tile_below_min_scale" else "requires_below_canonical_scale",
                tileCount = sourceTiles.size,
                minTileScale = tileScaleLimits.minOrNull(),
                maxTileScale = tileScaleLimits.maxOrNull()
            )
        }

        // A failed layout is reported as an overflow only when the floor is 0.25. In the
        // canonical-only attempts it uses the same reason as a too-small cap.
        val bestLayout = findBestLayout(
            sourceTiles = sourceTiles,
            tileScaleLimits = tileScaleLimits,
            minAllowedScale = minAllowedScale,
            canvasSize = canvasSize,
            config = config
        ) ?: return rejected(
            canvasSize = canvasSize,
            reason = if (allowBelowCanonicalScale) "layout_overflow" else "requires_below_canonical_scale",
            tileCount = sourceTiles.size,
            minTileScale = minAllowedScale,
            maxTileScale = tileScaleLimits.maxOrNull()
        )

        val manifest = PackingManifest(
            canvasSize = canvasSize,
            tiles = bestLayout.tiles,
            globalScale = bestLayout.minTileScale,
            scaleMode = scaleMode,
            canonicalFrame = config.canonicalFrame,
            layoutBounds = bestLayout.layoutBounds,
            canvasUtilization = bestLayout.canvasUtilization
        )
        return CanvasAttempt(
            manifest = manifest,
            summary = acceptedSummary(canvasSize, bestLayout)
        )
    }

    /**
     * Returns null when every tile sitting at the floor scale still does not fit. Otherwise it
     * keeps the feasible layout with the largest ratio found by bisection, and prefers ratio 1.0
     * when that fits too.
     */
    private fun findBestLayout(
        sourceTiles: List<SourceTile>,
        tileScaleLimits: List<Double>,
        minAllowedScale: Double,
        canvasSize: Int,
        config: PackingConfig
    ): LayoutAttempt? {
        var best = layoutAtRatio(
            sourceTiles = sourceTiles,
            tileScaleLimits = tileScaleLimits,
            minAllowedScale = minAllowedScale,
            ratio = 0.0,
            canvasSize = canvasSize,
            config = config
        ) ?: return null
        var low = 0.0
        var high = 1.0
        // A failed midpoint lowers the upper bound and a feasible one raises the lower bound. The
        // search treats feasibility as shrinking with ratio, and 12 halvings narrow the ratio to
        // 1/4096.
        repeat(SCALE_SEARCH_STEPS) {
            val mid = (low + high) / 2.0
            val layout = layoutAtRatio(
                sourceTiles = sourceTiles,
                tileScaleLimits = tileScaleLimits,
                minAllowedScale = minAllowedScale,
                ratio = mid,
                canvasSize = canvasSize,
                config = config
            )
            if (layout == null) {
                high = mid
            } else {
                best = layout
                low = mid
            }
        }
        // Bisection never tests exactly 1.0, so the case where every tile sits at its cap is
        // checked directly.
        val maxLayout = layoutAtRatio(
            sourceTiles = sourceTiles,
            tileScaleLimits = tileScaleLimits,
            minAllowedScale = minAllowedScale,
            ratio = 1.0,
            canvasSize = canvasSize,
            config = config
        )
        if (maxLayout != null) {
            best = maxLayout
        }
        return best
    }

    /**
     * Every tile moves the same fraction of the way from the floor to its own cap. With floor 0.5,
     * cap 0.9 and ratio 0.5 the scale is 0.7, and a 301-pixel side packs to ceil(210.7) = 211.
     */
    private fun layoutAtRatio(
        sourceTiles: List<SourceTile>,
        tileScaleLimits: List<Double>,
        minAllowedScale: Double,
        ratio: Double,
        canvasSize: Int,
        config: PackingConfig
    ): LayoutAttempt? {
        val scaledTiles = sourceTiles.mapIndexed { index, tile ->
            val maxScale = tileScaleLimits[index]
            val scale = minAllowedScale + (maxScale - minAllowedScale) * ratio.coerceIn(0.0, 1.0)
            ScaledTile(
                source = tile,
                scale = scale,
                packedWidth = ceil(tile.sourceBBox.width.coerceAtLeast(1) * scale).roundToInt().coerceAtLeast(1),
                packedHeight = ceil(tile.sourceBBox.height.coerceAtLeast(1) * scale).roundToInt().coerceAtLeast(1)
            )
        }
        // Of the orderings that fit, the one with the lowest compact score wins. Ties go to the
        // smaller bounding area.
        return orderings(scaledTiles).mapNotNull { ordered ->
            layoutOrdered(ordered, canvasSize, config)
        }.minWithOrNull(
            compareBy<LayoutAttempt> { it.compactScore }
                .thenBy { it.layoutBounds?.area ?: Int.MAX_VALUE }
        )
    }

    /**
     * The tiles are sorted four ways, each descending. distinct drops orderings that turn out
     * identical under data-class equality, so at most four layouts are tried.
     */
    private fun orderings(scaledTiles: List<ScaledTile>): List<List<ScaledTile>> {
        val byArea = scaledTiles.sortedByDescending { it.packedArea }
        val byMaxSide = scaledTiles.sortedByDescending { it.maxSide }
        val byWidth = scaledTiles.sortedByDescending { it.packedWidth }
        val byHeight = scaledTiles.sortedByDescending { it.packedHeight }
        return listOf(byArea, byMaxSide, byWidth, byHeight).distinct()
    }

    /**
     * Places tiles in rows, left to right. A row's height is its tallest tile, and the next row
     * starts one gap below it. The method returns null as soon as one tile cannot be placed.
     */
    private fun layoutOrdered(
        ordered: List<ScaledTile>,
        canvasSize: Int,
        config: PackingConfig
    ): LayoutAttempt? {
        var cursorX = config.outerPadding
        var cursorY = config.outerPadding
        var rowHeight = 0
        val drawable = canvasSize - (config.outerPadding * 2)
        val layoutRight = canvasSize - config.outerPadding
        val layoutBottom = canvasSize - config.outerPadding
        val packed = mutableListOf<PackedTile>()

        for (scaledTile in ordered) {
            // A tile bigger than the drawable square can never fit in any row.
            if (scaledTile.packedWidth > drawable || scaledTile.packedHeight > drawable) {
                return null
            }

            // A new row starts only if the current row already holds a tile. This stops an empty
            // row from wrapping forever.
            if (cursorX + scaledTile.packedWidth > layoutRight && cursorX > config.outerPadding) {
                cursorX = config.outerPadding
                cursorY += rowHeight + config.tileGap
                rowHeight = 0
            }

            // Running past the bottom is final, because rows only move downward.
            if (cursorY + scaledTile.packedHeight > layoutBottom) {
                return null
            }

            val packedBBox = PackedGeometryBox(
                left = cursorX,
                top = cursorY,
                right = cursorX + scaledTile.packedWidth,
                bottom = cursorY + scaledTile.packedHeight
            )
            packed += PackedTile(
                tileId = scaledTile.source.tileId,
                sourceRegionId = scaledTile.source.region.regionId,
                sourceBBox = scaledTile.source.sourceBBox,
                packedBBox = packedBBox,
                scale = scaledTile.scale,
                splitGroupId = scaledTile.source.splitGroupId,
                splitPart = scaledTile.source.splitPart,
                trackId = scaledTile.source.region.trackId,
                recordState = scaledTile.source.region.recordState,
                regionSource = scaledTile.source.region.source,
                areaType = scaledTile.source.region.areaType,
                observationId = scaledTile.source.region.observationId,
                overlayGroupId = scaledTile.source.overlayGroupId,
                overlayIndex = scaledTile.source.overlayIndex,
                overlayCount = scaledTile.source.overlayCount,
                overlayOverlapPx = scaledTile.source.overlayOverlapPx
            )

            // The gap after the last tile in a row is never checked against the right edge. The
            // next tile's overflow test handles it.
            cursorX += scaledTile.packedWidth + config.tileGap
            rowHeight = maxOf(rowHeight, scaledTile.packedHeight)
        }

        val layoutBounds = layoutBounds(packed)
        val tileArea = packed.sumOf { it.packedBBox.area }
        // Utilization divides the tile area by the whole canvas, padding included.
        val utilization = tileArea.toDouble() / (canvasSize * canvasSize).coerceAtLeast(1).toDouble()
        return LayoutAttempt(
            tiles = packed,
            minTileScale = packed.minOfOrNull { it.scale } ?: 1.0,
            maxTileScale = packed.maxOfOrNull { it.scale } ?: 1.0,
            layoutBounds = layoutBounds,
            canvasUtilization = utilization,
            compactScore = (layoutBounds?.height ?: 0).toLong() * canvasSize + (layoutBounds?.width ?: 0)
        )
    }

    /**
     * Returns the smallest box that encloses all packed tiles, or null when there are none.
     */
    private fun layoutBounds(tiles: List<PackedTile>): PackedGeometryBox? {
        if (tiles.isEmpty()) {
            return null
        }
        return PackedGeometryBox(
            left = tiles.minOf { it.packedBBox.left },
            top = tiles.minOf { it.packedBBox.top },
            right = tiles.maxOf { it.packedBBox.right },
            bottom = tiles.maxOf { it.packedBBox.bottom }
        )
    }

    private fun acceptedSummary(canvasSize: Int, layout: LayoutAttempt): PackingCandidateSummary {
        return PackingCandidateSummary(
            canvasSize = canvasSize,
            accepted = true,
            rejectReason = null,
            minTileScale = layout.minTileScale,
            maxTileScale = layout.maxTileScale,
            tileCount = layout.tiles.size,
            layoutBounds = layout.layoutBounds,
            canvasUtilization = layout.canvasUtilization
        )
    }

    /**
     * Rejected attempts carry no manifest, and their summary has no layout bounds or utilization.
     */
    private fun rejected(
        canvasSize: Int,
        reason: String,
        tileCount: Int,
        minTileScale: Double? = null,
        maxTileScale: Double? = null
    ): CanvasAttempt {
        return CanvasAttempt(
            manifest = null,
            summary = PackingCandidateSummary(
                canvasSize = canvasSize,
                accepted = false,
                rejectReason = reason,
                minTileScale = minTileScale,
                maxTileScale = maxTileScale,
                tileCount = tileCount
            )
        )
    }

    /**
     * Grows every side by the padding and keeps each edge within 0..frame size. A padding of zero
     * or less leaves the box unchanged.
     */
    private fun PackedGeometryBox.expand(padding: Int, maxWidth: Int, maxHeight: Int): PackedGeometryBox {
        if (padding <= 0) {
            return this
        }
        return PackedGeometryBox(
            left = (left - padding).coerceIn(0, maxWidth),
            top = (top - padding).coerceIn(0, maxHeight),
            right = (right + padding).coerceIn(0, maxWidth),
            bottom = (bottom + padding).coerceIn(0, maxHeight)
        )
    }

    /**
     * The right and bottom edges are forced to at least the left and top edges, so sizes are never
     * negative. Left 50 with right 30 becomes a zero-width box at 50.
     */
    private fun clamp(box: PackedGeometryBox, maxWidth: Int, maxHeight: Int): PackedGeometryBox {
        val left = box.left.coerceIn(0, maxWidth)
        val top = box.top.coerceIn(0, maxHeight)
        val right = box.right.coerceIn(left, maxWidth)
        val bottom = box.bottom.coerceIn(top, maxHeight)
        return PackedGeometryBox(left, top, right, bottom)
    }

    /**
     * One frame crop before scaling. The overlay fields are set only for strips cut from hand
     * regions.
     */
    private data class SourceTile(
        val tileId: String,
        val region: PreprocessRegion,
        val sourceBBox: PackedGeometryBox,
        val splitGroupId: String?,
        val splitPart: String?,
        val overlayGroupId: String?,
        val overlayIndex: Int?,
        val overlayCount: Int?,
        val overlayOverlapPx: Int?
    )

    private data class ScaledTile(
        val source: SourceTile,
        val scale: Double,
        val packedWidth: Int,
        val packedHeight: Int
    ) {
        /**
         * Area and longest side are computed once here and used as sort keys in orderings.
         */
        val packedArea: Int = packedWidth * packedHeight
        val maxSide: Int = maxOf(packedWidth, packedHeight)
    }

    /**
     * The manifest is null exactly when the attempt was rejected.
     */
    private data class CanvasAttempt(
        val manifest: PackingManifest?,
        val summary: PackingCandidateSummary
    )

    private data class LayoutAttempt(
        val tiles: List<PackedTile>,
        val minTileScale: Double,
        val maxTileScale: Double,
        val layoutBounds: PackedGeometryBox?,
        val canvasUtilization: Double,
        val compactScore: Long
    )

    /**
     * The scale-mode strings are written into the manifest to record how its scale was chosen.
     */
    companion object {
        private const val SCALE_ORIGINAL = "original"
        private const val SCALE_CANONICAL_FRAME_FIT = "canonical_frame_fit"
        private const val SCALE_DOWNSCALED = "global_downscale"
        private const val SCALE_CANONICAL_EXTRA_DOWNSCALE = "canonical_extra_downscale"
        private const val SCALE_FALLBACK = "fallback"
        private const val MAX_SOURCE_SCALE = 1.0
        private const val MIN_GLOBAL_DOWNSCALE = 0.25
        private const val SCALE_SEARCH_STEPS = 12
        /**
         * Serves both as the tolerance when comparing a cap with the floor and as the lowest scale
         * allowed.
         */
        private const val SCALE_EPSILON = 1.0e-6
    }
}
