/*
 * Decides, for one preprocessed frame, which regions stay with the normal active-region pass and
 * which belong to special areas such as show cards or the dealer hand. `resolve` turns each
 * requested relative area into a pixel box and walks the scans in priority order. An active,
 * included area takes over every normal region touching it; any other area only removes normal
 * regions lying fully inside it. The region list is threaded from scan to scan, so areas handled
 * earlier claim space before later ones. It returns the possibly rewritten frame and one
 * `AreaStat` per scan.
 */
package com.velvitix.recognition.core.preprocess

import kotlin.math.ceil
import kotlin.math.floor

object SpecialAreaOwnershipPolicy {
    /**
     * Per-area diagnostic record. `regionCount` is the number of regions actually added when the
     * scan is triggered and included. It is 0 when the scan is triggered but gated out of
     * inference. Otherwise it is the scan result's region count, or 0 without a result.
     */
    data class AreaStat(
        val areaType: String,
        val source: String,
        val triggered: Boolean,
        val reason: String,
        val regionCount: Int,
        val durationMs: Long,
        val containedNormalDropped: Int,
        val intersectingNormalAssignedToSpecial: Int,
        val awaitingAck: Boolean,
        val attemptCount: Int,
        val firstAttemptTimestampMs: Long?,
        val lastAttemptTimestampMs: Long?,
        val lastAckTimestampMs: Long?,
        val includeInInference: Boolean,
        val gateReason: String,
        val supportCount: Int,
        val baselineSupportCount: Int?,
        val supportDelta: Int?,
        val fastScan: Boolean,
    )

    data class Result(
        val preprocess: PreprocessFrame,
        val areaStats: List<AreaStat>,
    )

    fun resolve(
        normal: PreprocessFrame,
        scans: List<SpecialAreaOwnershipScan>,
        inactiveRequests: List<SpecialAreaRequest> = emptyList(),
    ): Result {
        /**
         * A request that already has a scan is not repeated as an inactive placeholder.
         */
        val scannedAreaTypes = scans.map { it.request.areaType }.toSet()
        val inactiveScans = inactiveRequests
            .filterNot { it.areaType in scannedAreaTypes }
            .map {
                // Placeholder scans are untriggered, so they never add regions; they can only drop
                // normal regions fully inside their box, and they still produce a stat.
                SpecialAreaOwnershipScan(
                    request = it,
                    triggered = false,
                    result = null,
                    reason = "inactive_cycle",
                    durationMs = 0L,
                    includeInInference = false,
                    gateReason = "inactive_cycle",
                )
            }
        val allScans = scans + inactiveScans
        /**
         * With nothing to resolve, the very same frame instance is returned.
         */
        if (allScans.isEmpty()) return Result(normal, emptyList())
        var finalRegions = normal.regions
        val areaStats = mutableListOf<AreaStat>()
        // Lower priority values claim their area first.
        allScans.sortedWith(
            compareBy<SpecialAreaOwnershipScan> {
                // The sort is stable, so scans with equal priority keep their input order, and
                // real scans come before inactive placeholders.
                priorityOf(it)
            },
        ).forEach { scan ->
            val specialBox = toIntArea(scan.request.area, normal.frameWidth, normal.frameHeight)
            // An area that maps to an empty pixel box changes no regions but still reports a stat
            // with zero counts.
            if (specialBox.isEmpty()) {
                areaStats += scan.toStat(
                    containedNormalDropped = 0,
                    intersectingNormalAssigned = 0,
                )
                return@forEach
            }
            var containedNormalDropped = 0
            var intersectingNormalAssigned = 0
            val intersectingNormalRegions = mutableListOf<PreprocessRegion>()
            // Normal regions are handed to an active special area when they touch it,
            // otherwise they are dropped only when fully inside it.
            finalRegions = finalRegions.filter { region ->
                if (region.source != "normal_active_region") {
                    // Regions from any other source, including ones added by earlier special areas
                    // in this loop, are never removed here.
                    return@filter true
                }
                // Any overlap is enough to move a normal region, even a one-pixel overlap at the
                // border.
                if (scan.triggered && scan.includeInInference) {
                    val intersects = region.bbox.intersects(specialBox)
                    if (intersects) {
                        intersectingNormalAssigned += 1
                        intersectingNormalRegions += region
                    }
                    !intersects
                } else {
                    // Untriggered or gated-out areas leave partly overlapping normal regions in
                    // place and drop only those whose box lies entirely within the area.
                    val contained = specialBox.contains(region.bbox)
                    if (contained) containedNormalDropped += 1
                    !contained
                }
            }
            var regionCountOverride: Int? = null
            // A triggered but gated area reports zero regions even if its scan result found some.
            if (scan.triggered && !scan.includeInInference) {
                regionCountOverride = 0
            }
            if (scan.triggered && scan.includeInInference) {
                // Show-card areas build their own region set from the area box plus the normal
                // regions they just took over, instead of using the scan's detections.
                val candidateRegions = if (scan.request.isShowcard) {
                    scan.toShowcardRegions(
                        specialBox = specialBox,
                        normal = normal,
                        intersectingNormalRegions = intersectingNormalRegions,
                    )
                } else {
                    scan.result?.regions.orEmpty()
                }
                // Skip candidates overlapping a region already owned by another special area.
                val additions = candidateRegions.filter { candidate ->
                    finalRegions.none { existing ->
                        existing.source != "normal_active_region" &&
                            existing.bbox.intersects(candidate.bbox)
                    }
                }
                // The candidates are not checked against each other, so two additions from the
                // same scan may overlap.
                regionCountOverride = additions.size
                finalRegions = finalRegions + additions
            }
            areaStats += scan.toStat(
                containedNormalDropped = containedNormalDropped,
                intersectingNormalAssigned = intersectingNormalAssigned,
                regionCountOverride = regionCountOverride,
            )
        }
        return Result(
            if (finalRegions == normal.regions) normal else normal.copy(regions = finalRegions),
            areaStats,
        )
    }

    /**
     * Lower values are handled first: the dealer hand is 0, the opposite card 1, left-side cards
     * 2, right-side cards 3, and any unlisted area type 10.
     */
    private fun priorityOf(scan: SpecialAreaOwnershipScan): Int {
        return when (scan.request.areaType) {
            "opposite_show_card" -> 1
            "previous_show_card", "left2_show_card" -> 2
            "left1_show_card" -> 2
            "next_show_card", "right2_show_card" -> 3
            "dealer_hand" -> 0
            "right1_show_card" -> 3
            else -> 10
        }
    }

    private fun SpecialAreaOwnershipScan.toStat(
        containedNormalDropped: Int,
        intersectingNormalAssigned: Int,
        regionCountOverride: Int? = null,
    ): AreaStat {
        return AreaStat(
            areaType = request.areaType,
            source = request.source,
            triggered = triggered,
            reason = reason,
            regionCount = regionCountOverride ?: result?.regions?.size ?: 0,
            durationMs = durationMs,
            containedNormalDropped = containedNormalDropped,
            intersectingNormalAssignedToSpecial = intersectingNormalAssigned,
            awaitingAck = awaitingAck,
            attemptCount = attemptCount,
            firstAttemptTimestampMs = firstAttemptTimestampMs,
            lastAttemptTimestampMs = lastAttemptTimestampMs,
            lastAckTimestampMs = lastAckTimestampMs,
            includeInInference = includeInInference,
            gateReason = gateReason,
            supportCount = supportCount,
            baselineSupportCount = baselineSupportCount,
            supportDelta = supportDelta,
            fastScan = fastScan,
        )
    }

    /**
     * The full-area region always comes first. It covers the whole special box with support 1.0;
     * its regionId uses the frame index and its observationId the timestamp.
     */
    private fun SpecialAreaOwnershipScan.toShowcardRegions(
        specialBox: PackedGeometryBox,
        normal: PreprocessFrame,
        intersectingNormalRegions: List<PreprocessRegion>,
    ): List<PreprocessRegion> {
        val fullCoverageRegion = PreprocessRegion(
            regionId = "${request.areaType}-full-${normal.frameIndex}",
            trackId = null,
            bbox = specialBox,
            supportRatio = 1.0,
            stableFrameCount = 1,
            recordState = "special_area_observed",
            source = "showcard_full_area",
            samplePointCount = normal.estimateSamplePointCount(specialBox),
            areaType = request.areaType,
            observationId = "${request.areaType}-full-${normal.timestampMs}",
            observationTimestampMs = normal.timestampMs,
        )
        // Normal regions entirely inside the box are already covered by the full-area region. Only
        // those sticking out are kept, re-labelled with the area type and prefixed ids.
        val activeExtensions = intersectingNormalRegions
            .filterNot { existing -> specialBox.contains(existing.bbox) }
            .map { existing ->
                existing.copy(
                    regionId = "${request.areaType}-${existing.regionId}",
                    source = "showcard_intersecting_active",
                    areaType = request.areaType,
                    observationId = "${request.areaType}-${existing.regionId}-${normal.timestampMs}",
                    observationTimestampMs = normal.timestampMs,
                )
            }
        return listOf(fullCoverageRegion) + activeExtensions
    }

    /**
     * Scales the frame's sample-point count by the box's share of the frame area. For a 100x100
     * frame with 500 points and a box of area 200, that gives 0.02 * 500 = 10. The result is never
     * below 1.
     */
    private fun PreprocessFrame.estimateSamplePointCount(box: PackedGeometryBox): Int {
        val total = samplePointCount
        val frameArea = frameWidth.coerceAtLeast(1) * frameHeight.coerceAtLeast(1)
        if (total > 0 && frameArea > 0) {
            return ((box.area.toDouble() / frameArea) * total)
                .toInt()
                .coerceAtLeast(1)
        }
        // When the frame has no positive sample count, the box area itself is returned as the
        // estimate.
        return box.area
    }

    /**
     * Left and top are floored and right and bottom ceiled, so a partly covered pixel is included,
     * then all are clamped to the frame. With width 1000, x 0.1234 and width 0.1, left is
     * floor(123.4) = 123 and right is ceil(223.4) = 224. Zero frame sizes are treated as 1.
     */
    private fun toIntArea(
        area: NativeRelativeRect,
        frameWidth: Int,
        frameHeight: Int,
    ): PackedGeometryBox {
        val width = frameWidth.coerceAtLeast(1)
        val height = frameHeight.coerceAtLeast(1)
        val left = floor(area.x * width).toInt().coerceIn(0, width)
        val top = floor(area.y * height).toInt().coerceIn(0, height)
        val right = ceil((area.x + area.width) * width).toInt().coerceIn(0, width)
        val bottom = ceil((area.y + area.height) * height).toInt().coerceIn(0, height)
        return PackedGeometryBox(left, top, right, bottom)
    }

    /**
     * The edges are inclusive, so a box identical to this one counts as contained.
     */
    private fun PackedGeometryBox.contains(other: PackedGeometryBox): Boolean {
        return other.left >= left &&
            other.top >= top &&
            other.right <= right &&
            other.bottom <= bottom
    }

    /**
     * The comparisons are strict, so boxes that only share an edge do not intersect.
     */
    private fun PackedGeometryBox.intersects(other: PackedGeometryBox): Boolean {
        return left < other.right && right > other.left &&
            top < other.bottom && bottom > other.top
    }
}
