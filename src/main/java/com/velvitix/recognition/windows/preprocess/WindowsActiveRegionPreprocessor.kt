/*
 * Finds rectangular regions in a captured frame, delegating to a native session when one exists
 * and otherwise running a Kotlin fallback that samples a coarse pixel grid. The fallback marks
 * each sample point active or evidence by colour rules, groups active points into 8-connected
 * components, converts them to pixel boxes, filters them by area, sample count and evidence, and
 * merges side-by-side boxes. process then passes the boxes through IoU-matched tracks kept across
 * calls and reports only confirmed tracks. processSpecialArea reports single-frame observations
 * inside a requested area without touching the tracks, and reset clears that track state.
 */
package com.velvitix.recognition.windows.preprocess

import com.velvitix.recognition.core.preprocess.ActiveRegionColorRule
import com.velvitix.recognition.core.preprocess.HandColorBootstrapScanConfig
import com.velvitix.recognition.core.preprocess.HandColorBootstrapScanResult
import com.velvitix.recognition.core.preprocess.NativePreprocessConfig
import com.velvitix.recognition.core.preprocess.NativeRelativeRect
import com.velvitix.recognition.core.preprocess.PackedGeometryBox
import com.velvitix.recognition.core.preprocess.PreprocessFrame
import com.velvitix.recognition.core.preprocess.PreprocessRegion
import com.velvitix.recognition.core.preprocess.SpecialAreaRequest
import com.velvitix.recognition.core.preprocess.WhiteComponentConnectionFrame
import com.velvitix.recognition.windows.frame.FrameImage
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

class WindowsActiveRegionPreprocessor : AutoCloseable {
    /**
     * May be null; each public method hands its work to this session when it is non-null, so the
     * Kotlin path and the track list are used only when it is null.
     */
    private val nativeSession = WindowsNativeActiveRegionSession.createOrNull()

    /**
     * Synchronized because updateTracks and reset both mutate tracks and nextTrackId.
     */
    @Synchronized
    fun process(
        frame: FrameImage,
        frameIndex: Long,
        config: NativePreprocessConfig
    ): PreprocessFrame {
        // The native result is returned as is, so config and frameIndex reach native code and the
        // Kotlin tracks stay untouched.
        nativeSession?.let { session ->
            return session.update(frame, frameIndex, config)
        }

        return frame.readPixels { bytes ->
            val sampleStep = ((max(frame.width, frame.height).toDouble() / config.sampleLongSidePoints.coerceAtLeast(1)).let(::ceil).toInt())
                .coerceAtLeast(1)
            val gridWidth = ceil(frame.width.toDouble() / sampleStep).toInt()
            val gridHeight = ceil(frame.height.toDouble() / sampleStep).toInt()
            // Both masks are row-major with index gy * gridWidth + gx; points that are skipped
            // stay false.
            val active = BooleanArray(gridWidth * gridHeight)
            val evidence = BooleanArray(gridWidth * gridHeight)
            var scannedPoints = 0

            for (gy in 0 until gridHeight) {
                // Samples the centre of each cell, clamped to the last row or column when the grid
                // overruns the frame.
                val y = min(gy * sampleStep + sampleStep / 2, frame.height - 1)
                for (gx in 0 until gridWidth) {
                    val x = min(gx * sampleStep + sampleStep / 2, frame.width - 1)
                    // Excluded points are not counted as scanned and stay inactive, so an excluded
                    // rectangle can split one region into separate components.
                    if (isExcluded(x, y, frame, config)) continue
                    scannedPoints += 1
                    val (r, g, b) = rgb(bytes, frame, x, y)
                    val index = gy * gridWidth + gx
                    // Active and evidence are tested independently, so a point can be evidence
                    // without being active.
                    active[index] = isCardSurface(r, g, b) || config.activeColorRules.any { matches(it, r, g, b) }
                    evidence[index] = config.evidenceEnabled && config.effectiveEvidenceColorRules.any { matches(it, r, g, b) }
                }
            }

            // Components are built from the active mask only; evidence is counted afterwards over
            // each component's bounding rectangle.
            val components = connectedComponents(active, gridWidth, gridHeight)
            // Grid cells minX..maxX cover pixels from minX * step up to (maxX + 1) * step, clamped
            // to the frame; with step 20, cells 3 to 5 give left 60 and right 120.
            val candidates = components.mapNotNull { component ->
                val box = PackedGeometryBox(
                    left = (component.minX * sampleStep).coerceIn(0, frame.width),
                    top = (component.minY * sampleStep).coerceIn(0, frame.height),
                    right = ((component.maxX + 1) * sampleStep).coerceIn(0, frame.width),
                    bottom = ((component.maxY + 1) * sampleStep).coerceIn(0, frame.height)
                )
                // Counts evidence across the whole bounding rectangle, including cells that are
                // not part of the component.
                val evidenceCount = countInBox(evidence, gridWidth, component)
                // All three thresholds must hold; an evidenceMinPoints of zero or less means
                // evidence never rejects a candidate.
                if (box.area >= config.minRegionAreaPx &&
                    component.points >= config.minRegionSamplePoints &&
                    evidenceCount >= config.evidenceMinPoints
                ) {
                    Candidate(box, component.points, evidenceCount)
                } else {
                    null
                }
            }
            // The gap limit is in pixels; for example a step of 20 and 3 gap sample points allow
            // boxes up to 60 px apart to merge.
            val mergedCandidates = mergeHorizontal(candidates, maxGapPx = sampleStep * config.horizontalMergeGapSamplePoints)
            // Mutates the shared track list, so the result depends on earlier calls.
            val stableRegions = updateTracks(mergedCandidates, config)

            // Component count is taken before filtering, while the region and evidence totals
            // cover only the confirmed regions.
            PreprocessFrame(
                frame.width,
                frame.height,
                frameIndex,
                frame.timestampMs,
                stableRegions,
                scannedPoints,
                gridWidth,
                components.size,
                stableRegions.size,
                stableRegions.sumOf { it.evidencePointCount },
                stableRegions.maxOfOrNull { it.evidencePointCount } ?: 0
            )
        }
    }

    fun processSpecialArea(
        frame: FrameImage,
        frameIndex: Long,
        config: NativePreprocessConfig,
        request: SpecialAreaRequest
    ): PreprocessFrame {
        // The native path receives only the frame index, timestamp and request, not the pixels or
        // config.
        nativeSession?.let { session ->
            return session.detectSpecialAreaRegions(
                frameIndex = frameIndex,
                timestampMs = frame.timestampMs,
                request = request
            )
        }

        return frame.readPixels { bytes ->
            val sampleStep = ((max(frame.width, frame.height).toDouble() / config.sampleLongSidePoints.coerceAtLeast(1)).let(::ceil).toInt())
                .coerceAtLeast(1)
            val gridWidth = ceil(frame.width.toDouble() / sampleStep).toInt()
            val gridHeight = ceil(frame.height.toDouble() / sampleStep).toInt()
            val active = BooleanArray(gridWidth * gridHeight)
            val evidence = BooleanArray(gridWidth * gridHeight)
            var scannedPoints = 0

            for (gy in 0 until gridHeight) {
                val y = min(gy * sampleStep + sampleStep / 2, frame.height - 1)
                for (gx in 0 until gridWidth) {
                    val x = min(gx * sampleStep + sampleStep / 2, frame.width - 1)
                    // Points outside the requested area are skipped just like excluded ones, so
                    // nothing outside it can become active.
                    if (!isInside(x, y, frame, request) || isExcluded(x, y, frame, config)) continue
                    scannedPoints += 1
                    val (r, g, b) = rgb(bytes, frame, x, y)
                    val index = gy * gridWidth + gx
                    active[index] = isCardSurface(r, g, b) || config.activeColorRules.any { matches(it, r, g, b) }
                    evidence[index] = config.evidenceEnabled && config.effectiveEvidenceColorRules.any { matches(it, r, g, b) }
                }
            }

            val components = connectedComponents(active, gridWidth, gridHeight)
            // Evidence is required except for dealer-hand requests, which need it only when
            // evidenceApplyToHand is set.
            val requiresEvidence = !request.isDealerHand || config.evidenceApplyToHand
            val candidates = components.mapNotNull { component ->
                val box = PackedGeometryBox(
                    left = (component.minX * sampleStep).coerceIn(0, frame.width),
                    top = (component.minY * sampleStep).coerceIn(0, frame.height),
                    right = ((component.maxX + 1) * sampleStep).coerceIn(0, frame.width),
                    bottom = ((component.maxY + 1) * sampleStep).coerceIn(0, frame.height)
                )
                val evidenceCount = countInBox(evidence, gridWidth, component)
                if (
                    box.area >= config.minRegionAreaPx &&
                    component.points >= config.minRegionSamplePoints &&
                    (!requiresEvidence || evidenceCount >= config.evidenceMinPoints)
                ) {
                    Candidate(box, component.points, evidenceCount)
                } else {
                    null
                }
            }
            val merged = mergeHorizontal(candidates, maxGapPx = sampleStep * config.horizontalMergeGapSamplePoints)
            // Ids combine area type, frame index or timestamp, and 1-based position after merging;
            // there is no track, so stableFrameCount is always 1.
            val regions = merged.mapIndexed { index, candidate ->
                PreprocessRegion(
                    regionId = "${request.areaType}-$frameIndex-${index + 1}",
                    trackId = null,
                    bbox = candidate.box,
                    supportRatio = 1.0,
                    stableFrameCount = 1,
                    recordState = if (request.isDealerHand) "hand_observed" else "special_area_observed",
                    samplePointCount = candidate.points,
                    evidencePointCount = candidate.evidencePoints,
                    source = request.source,
                    areaType = request.areaType,
                    observationId = "${request.areaType}-${frame.timestampMs}-${index + 1}",
                    observationTimestampMs = frame.timestampMs
                )
            }

            PreprocessFrame(
                frame.width,
                frame.height,
                frameIndex,
                frame.timestampMs,
                regions,
                scannedPoints,
                gridWidth,
                components.size,
                regions.size,
                regions.sumOf { it.evidencePointCount },
                regions.maxOfOrNull { it.evidencePointCount } ?: 0
            )
        }
    }

    @Synchronized
    fun reset() {
        // After this the next new track is named windows-track-1 again.
        nativeSession?.reset()
        tracks.clear()
        nextTrackId = 1L
    }

    fun detectWhiteComponentConnections(
        frameIndex: Long,
        timestampMs: Long,
        handArea: NativeRelativeRect,
        playAreas: Map<String, NativeRelativeRect>
    ): WhiteComponentConnectionFrame? {
        // Returns null when there is no native session; there is no Kotlin fallback.
        return nativeSession?.detectWhiteComponentConnections(
            frameIndex = frameIndex,
            timestampMs = timestampMs,
            handArea = handArea,
            playAreas = playAreas
        )
    }

    fun detectHandColorCandidates(
        frameIndex: Long,
        timestampMs: Long,
        handArea: NativeRelativeRect,
        config: HandColorBootstrapScanConfig
    ): HandColorBootstrapScanResult? {
        // Returns null when there is no native session; there is no Kotlin fallback.
        return nativeSession?.detectHandColorCandidates(
            frameIndex = frameIndex,
            timestampMs = timestampMs,
            handArea = handArea,
            config = config
        )
    }

    override fun close() {
        // Only the native session is released; the Kotlin track list is left as it is.
        nativeSession?.close()
    }

    /**
     * Grid-coordinate bounds and point count, grown in place during the flood fill.
     */
    private data class SampleComponent(
        var minX: Int,
        var minY: Int,
        var maxX: Int,
        var maxY: Int,
        var points: Int
    )

    /**
     * Persist across process calls and are cleared only by reset or by exceeding the grace period.
     */
    private val tracks = mutableListOf<Track>()
    private var nextTrackId = 1L

    /**
     * Every track is aged by one missed frame first, so any track still above zero has not been
     * claimed this frame. Candidates are matched greedily in order, each to the unclaimed track
     * with the highest IoU, and a new track is started below the threshold. Tracks missed for more
     * than missingGraceFrames consecutive frames are then dropped; with a grace of 2, the third
     * straight miss removes a track.
     */
    private fun updateTracks(
        candidates: List<Candidate>,
        config: NativePreprocessConfig
    ): List<PreprocessRegion> {
        tracks.forEach { it.missedFrames += 1 }
        val matched = mutableListOf<Pair<Track, Candidate>>()

        for (candidate in candidates) {
            // Restricting the search to missedFrames > 0 stops two candidates in one frame from
            // claiming the same track, because a claimed track is reset to zero.
            val match = tracks
                .filter { it.missedFrames > 0 }
                .maxByOrNull { iou(it.box, candidate.box) }
            val track = if (match != null && iou(match.box, candidate.box) >= TRACK_IOU_THRESHOLD) {
                match
            } else {
                Track(
                    id = "windows-track-${nextTrackId++}",
                    box = candidate.box,
                    stableFrames = 0,
                    missedFrames = 0
                ).also { tracks += it }
            }
            // The box follows the latest candidate, so the next frame is matched against the most
            // recent position.
            track.box = candidate.box
            // Counts total matches; a miss within the grace period does not reset it.
            track.stableFrames += 1
            track.missedFrames = 0
            matched += track to candidate
        }

        tracks.removeAll { it.missedFrames > config.missingGraceFrames }
        // Only confirmed tracks are reported; with regionConfirmFrames 3, a region first appears
        // on its third matched frame.
        return matched.mapNotNull { (track, candidate) ->
            if (track.stableFrames < config.regionConfirmFrames) return@mapNotNull null
            PreprocessRegion(
                regionId = "region-${track.id}",
                trackId = track.id,
                bbox = candidate.box,
                supportRatio = 1.0,
                stableFrameCount = track.stableFrames,
                recordState = "stable",
                samplePointCount = candidate.points,
                evidencePointCount = candidate.evidencePoints,
                source = "normal_active_region"
            )
        }
    }

    /**
     * Breadth-first flood fill over 8 neighbours, so diagonal contact joins cells. Cells are
     * marked visited when enqueued, so each cell enters the queue once, which lets a queue sized
     * to the grid never overflow.
     */
    private fun connectedComponents(
        active: BooleanArray,
        width: Int,
        height: Int
    ): List<SampleComponent> {
        val visited = BooleanArray(active.size)
        val components = mutableListOf<SampleComponent>()
        val queue = IntArray(active.size)
        for (start in active.indices) {
            if (!active[start] || visited[start]) continue
            var head = 0
            var tail = 0
            queue[tail++] = start
            visited[start] = true
            // Recovers grid coordinates from the flat row-major index.
            val startX = start % width
            val startY = start / width
            val component = SampleComponent(startX, startY, startX, startY, 0)
            while (head < tail) {
                val current = queue[head++]
                val x = current % width
                val y = current / width
                component.minX = min(component.minX, x)
                component.minY = min(component.minY, y)
                component.maxX = max(component.maxX, x)
                component.maxY = max(component.maxY, y)
                component.points += 1
                for (dy in -1..1) {
                    for (dx in -1..1) {
                        if (dx == 0 && dy == 0) continue
                        val nx = x + dx
                        val ny = y + dy
                        // Neighbours off the grid edge are skipped rather than wrapped to the next
                        // row.
                        if (nx !in 0 until width || ny !in 0 until height) continue
                        val neighbor = ny * width + nx
                        if (active[neighbor] && !visited[neighbor]) {
                            visited[neighbor] = true
                            queue[tail++] = neighbor
                        }
                    }
                }
            }
            components += component
        }
        return components
    }

    /**
     * Counts true cells in the inclusive grid rectangle of the component's bounds.
     */
    private fun countInBox(mask: BooleanArray, stride: Int, component: SampleComponent): Int {
        var count = 0
        for (y in component.minY..component.maxY) {
            val row = y * stride
            for (x in component.minX..component.maxX) {
                if (mask[row + x]) count += 1
            }
        }
        return count
    }

    /**
     * A filtered box with its active sample count and evidence count; merging sums both counts.
     */
    private data class Candidate(
        val box: PackedGeometryBox,
        val points: Int,
        val evidencePoints: Int
    )

    /**
     * Mutable so updateTracks can move the box and update the counters in place.
     */
    private data class Track(
        val id: String,
        var box: PackedGeometryBox,
        var stableFrames: Int,
        var missedFrames: Int
    )

    /**
     * Candidates are sorted by top, then left. Each one taken from the front absorbs any pending
     * box that overlaps it vertically by at least half the shorter height and lies within maxGapPx
     * horizontally. For example, boxes spanning rows 100..140 and 110..150 overlap by 30 of 40
     * rows, which is 0.75, and a gap of 40 px against a limit of 60 lets them merge into 100..150.
     */
    private fun mergeHorizontal(
        candidates: List<Candidate>,
        maxGapPx: Int
    ): List<Candidate> {
        val pending = candidates.sortedWith(compareBy<Candidate> { it.box.top }.thenBy { it.box.left }).toMutableList()
        val result = mutableListOf<Candidate>()

        while (pending.isNotEmpty()) {
            var merged = pending.removeAt(0)
            var changed: Boolean
            do {
                changed = false
                // Rescan from the front after every merge, since the grown box may now reach earlier candidates.
                val matchIndex = pending.indexOfFirst { other ->
                    verticalOverlapRatio(merged.box, other.box) >= 0.5 &&
                        horizontalGap(merged.box, other.box) <= maxGapPx
                }
                if (matchIndex >= 0) {
                    val other = pending.removeAt(matchIndex)
                    merged = Candidate(
                        box = union(merged.box, other.box),
                        points = merged.points + other.points,
                        evidencePoints = merged.evidencePoints + other.evidencePoints
                    )
                    changed = true
                }
            } while (changed)
            result += merged
        }
        return result
    }

    // Bright, nearly grey pixels are treated as card face.
    private fun isCardSurface(r: Int, g: Int, b: Int): Boolean {
        // For example (200, 190, 185) has a minimum of 185, above 180, and a spread of 15, within
        // 30, so it counts as card surface.
        return minOf(r, g, b) > 180 && maxOf(r, g, b) - minOf(r, g, b) <= 30
    }

    /**
     * Channel bounds are inclusive and an optional delta caps the spread between channels. A named
     * dominant channel must exceed each other channel by at least minDominance, and a name outside
     * r, g and b skips that check. Optional channel-difference ranges are tested last. For
     * example, with dominant r and minDominance 40, the pixel (200, 120, 100) passes because 80
     * and 100 are both at least 40.
     */
    private fun matches(rule: ActiveRegionColorRule, r: Int, g: Int, b: Int): Boolean {
        if (r !in rule.rMin..rule.rMax || g !in rule.gMin..rule.gMax || b !in rule.bMin..rule.bMax) return false
        rule.maxChannelDelta?.let { delta ->
            if (maxOf(r, g, b) - minOf(r, g, b) > delta) return false
        }
        val channels = mapOf("r" to r, "g" to g, "b" to b)
        val dominant = rule.dominantChannel?.let(channels::get)
        rule.minDominance?.let { minDominance ->
            if (dominant != null && channels.filterKeys { it != rule.dominantChannel }.values.any { dominant - it < minDominance }) return false
        }
        return inOptionalRange(r - g, rule.rMinusGMin, rule.rMinusGMax) &&
            inOptionalRange(r - b, rule.rMinusBMin, rule.rMinusBMax) &&
            inOptionalRange(g - b, rule.gMinusBMin, rule.gMinusBMax)
    }

    private fun inOptionalRange(value: Int, min: Int?, max: Int?): Boolean {
        // A null bound leaves that side open, so two nulls accept any value.
        return (min == null || value >= min) && (max == null || value <= max)
    }

    private fun rgb(bytes: ByteArray, frame: FrameImage, x: Int, y: Int): IntArray {
        // The first three bytes of the pixel are taken as r, g and b in buffer order; masking with
        // 0xff turns the signed bytes into 0..255.
        val offset = y * frame.rowStride + x * frame.pixelFormat.bytesPerPixel
        return intArrayOf(
            bytes[offset].toInt() and 0xff,
            bytes[offset + 1].toInt() and 0xff,
            bytes[offset + 2].toInt() and 0xff
        )
    }

    private fun isExcluded(x: Int, y: Int, frame: FrameImage, config: NativePreprocessConfig): Boolean {
        // Rectangle coordinates are fractions of the frame and the test is half-open; x 0.5 with
        // width 0.5 on a 1920 px frame excludes x in [960, 1920).
        return config.excludedRects.any { rect ->
            x >= rect.x * frame.width &&
                x < (rect.x + rect.width) * frame.width &&
                y >= rect.y * frame.height &&
                y < (rect.y + rect.height) * frame.height
        }
    }

    private fun isInside(x: Int, y: Int, frame: FrameImage, request: SpecialAreaRequest): Boolean {
        val rect = request.area
        // The same half-open, frame-relative test applied to the requested area.
        return x >= rect.x * frame.width &&
            x < (rect.x + rect.width) * frame.width &&
            y >= rect.y * frame.height &&
            y < (rect.y + rect.height) * frame.height
    }

    /**
     * Boxes 0..10 by 0..10 and 5..15 by 0..10 share 50 px out of a union of 150, giving 0.33,
     * which is above the 0.25 needed to continue a track.
     */
    private fun iou(a: PackedGeometryBox, b: PackedGeometryBox): Double {
        val intersection = intersection(a, b)?.area ?: 0
        val union = a.area + b.area - intersection
        return if (union <= 0) 0.0 else intersection.toDouble() / union
    }

    private fun intersection(a: PackedGeometryBox, b: PackedGeometryBox): PackedGeometryBox? {
        val left = maxOf(a.left, b.left)
        val top = maxOf(a.top, b.top)
        val right = minOf(a.right, b.right)
        val bottom = minOf(a.bottom, b.bottom)
        // Boxes that only touch at an edge give null, so they contribute zero intersection.
        return if (right > left && bottom > top) PackedGeometryBox(left, top, right, bottom) else null
    }

    private fun union(a: PackedGeometryBox, b: PackedGeometryBox): PackedGeometryBox {
        // Bounding box of both, including any empty space between them.
        return PackedGeometryBox(
            left = minOf(a.left, b.left),
            top = minOf(a.top, b.top),
            right = maxOf(a.right, b.right),
            bottom = maxOf(a.bottom, b.bottom)
        )
    }

    private fun horizontalGap(a: PackedGeometryBox, b: PackedGeometryBox): Int {
        // Overlapping or touching boxes have a gap of 0.
        return when {
            a.right < b.left -> b.left - a.right
            b.right < a.left -> a.left - b.right
            else -> 0
        }
    }

    private fun verticalOverlapRatio(a: PackedGeometryBox, b: PackedGeometryBox): Double {
        val overlap = minOf(a.bottom, b.bottom) - maxOf(a.top, b.top)
        // Measured against the shorter box, so a small box inside a tall one scores 1.0; the floor
        // of 1 avoids dividing by zero.
        val minHeight = minOf(a.height, b.height).coerceAtLeast(1)
        return overlap.coerceAtLeast(0).toDouble() / minHeight
    }

    private companion object {
        /**
         * Minimum IoU for a candidate to continue an existing track instead of starting a new one.
         */
        const val TRACK_IOU_THRESHOLD = 0.25
    }
}
