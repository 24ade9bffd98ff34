/*
 * Detects whiteboard cards in a frame with a native library and merges them into the recognized
 * card list. classify checks the gate, turns preprocess regions into padded candidate rectangles,
 * runs scan, injects the hits as cards labelled "W", then tags each such card with the region
 * around its centre. scan loads the library once per process, creates a native handle on first use
 * and reuses it until close destroys it. Most failures inside scan come back as an error field on
 * the result instead of being thrown. Candidate rectangles travel as flat left, top, right, bottom
 * int quads.
 */
package com.velvitix.recognition.windows.detection.onnx

import com.velvitix.recognition.core.inference.RecognizedCardModel
import com.velvitix.recognition.core.inference.SpecialCardHit
import com.velvitix.recognition.core.inference.SpecialCardPixelBox
import com.velvitix.recognition.core.inference.injectSpecialCardDetections
import com.velvitix.recognition.core.preprocess.PreprocessRegion
import com.velvitix.recognition.windows.frame.FrameImage
import java.io.File
import kotlin.math.roundToInt

class WindowsWhiteboardCardClassifier : AutoCloseable {
    /**
     * Zero means no native instance; close resets it to zero, so a later scan on the same object
     * creates a new one.
     */
    private var handle = 0L
    private external fun nativeCreate(): Long
    private external fun nativeDestroy(handle: Long)

    /**
     * The returned packet is decoded in scan; a null candidates array passes no area list at all.
     */
    private external fun nativeDetect(
        handle: Long,
        pixels: ByteArray,
        width: Int,
        height: Int,
        stride: Int,
        candidates: IntArray?,
    ): DoubleArray

    fun classify(
        source: FrameImage,
        cards: List<RecognizedCardModel>,
        gate: WindowsWhiteboardGate,
        regions: List<PreprocessRegion>,
    ): WindowsWhiteboardDetection {
        // A disabled gate returns the cards untouched and never touches native code.
        if (!gate.enabled) {
            return WindowsWhiteboardDetection(
                cards = cards,
                scan = WindowsWhiteboardScan(skippedReason = "disabled"),
            )
        }
        val candidates = candidateAreas(regions, source.width, source.height)
        val scan = scan(source, candidates)
        val injected = injectSpecialCardDetections(
            cards = cards,
            hits = scan.hits,
            rawLabel = "W",
            classId = -4,
            frameWidth = source.width,
            frameHeight = source.height,
        )
        // Attach each W card to the padded region around its centre, preferring
        // regions that contain the centre exactly and then the smallest area.
        val contextPadding = (16.0 * source.width / 1918).roundToInt()
        val assigned = injected.map { card ->
            if (card.originalLabel != "W") return@map card
            // The centre is multiplied by the frame size, so bounds are read as fractions of the
            // frame and turned into pixels here.
            val x = card.bounds.centerX * source.width
            val y = card.bounds.centerY * source.height
            val region = regions
                .filter { region ->
                    x >= region.bbox.left - contextPadding && x < region.bbox.right + contextPadding &&
                        y >= region.bbox.top - contextPadding && y < region.bbox.bottom + contextPadding
                }
                .minWithOrNull(
                    compareBy<PreprocessRegion> { region ->
                        if (x >= region.bbox.left && x < region.bbox.right &&
                            y >= region.bbox.top && y < region.bbox.bottom
                        ) {
                            // Rank 0 for exact containment, 1 for padded-only, so a containing
                            // region beats a nearby one; the area product is taken as Long so
                            // large boxes cannot overflow Int.
                            0
                        } else {
                            1
                        }
                    }.thenBy { region -> region.bbox.width.toLong() * region.bbox.height },
                )
                ?: return@map card
            card.copy(
                sourceTrackId = region.trackId,
                sourceRegionId = region.regionId,
                sourceAreaType = region.areaType,
            )
        }
        return WindowsWhiteboardDetection(assigned, scan)
    }

    /**
     * Handle creation, native detection and close share this instance lock.
     */
    @Synchronized
    internal fun scan(source: FrameImage, candidates: IntArray?): WindowsWhiteboardScan {
        val started = System.nanoTime()
        // Clamp each [left, top, right, bottom] quad to the frame and drop empty ones.
        val nativeCandidates = candidates?.let { values ->
            require(values.size % 4 == 0) { "Candidate areas require LTRB quads" }
            values.asList().chunked(4).flatMap { area ->
                val left = area[0].coerceIn(0, source.width)
                val top = area[1].coerceIn(0, source.height)
                val right = area[2].coerceIn(0, source.width)
                val bottom = area[3].coerceIn(0, source.height)
                if (right > left && bottom > top) {
                    listOf(left, top, right, bottom)
                } else {
                    emptyList()
                }
            }.toIntArray()
        }
        // Candidates were given but none is usable: report a run without calling native code.
        if (nativeCandidates?.isEmpty() == true) {
            return WindowsWhiteboardScan(
                enabled = true,
                totalMs = elapsed(started),
                skippedReason = "empty_candidate_regions",
            )
        }
        return try {
            ensureLoaded()
            // A zero handle fails the check, becomes an error result and stays zero, so the next
            // scan tries again.
            if (handle == 0L) handle = nativeCreate().also { check(it != 0L) }

            val packet = source.readPixels { pixels ->
                nativeDetect(handle, pixels, source.width, source.height, source.rowStride, nativeCandidates)
            }
            // Packet: 16-value header with the hit count at index 15, then
            // five values (x, y, width, height, confidence) per hit.
            check(
                packet.size >= 16 && packet[0] == 16.0 &&
                    packet[15] >= 0.0 && packet[15] == packet[15].toInt().toDouble() &&
                    packet.size == 16 + packet[15].toInt() * 5,
            ) { "Invalid whiteboard header" }
            // For a count of 2 the packet holds 26 values and the second hit starts at index 21;
            // width and height are added to left and top to get right and bottom, each truncated
            // by toInt.
            val hits = List(packet[15].toInt()) { index ->
                val start = 16 + index * 5
                val left = packet[start].toInt()
                val top = packet[start + 1].toInt()
                SpecialCardHit(
                    box = SpecialCardPixelBox(
                        left = left,
                        top = top,
                        right = left + packet[start + 2].toInt(),
                        bottom = top + packet[start + 3].toInt(),
                    ),
                    confidence = packet[start + 4].toFloat(),
                )
            }
            WindowsWhiteboardScan(
                hits = hits,
                enabled = true,
                totalMs = elapsed(started),
                nativeHeader = packet.take(16),
            )
        } catch (e: Exception) {
            // A missing property, failed check or native exception all end here as text in error.
            WindowsWhiteboardScan(
                enabled = true,
                totalMs = elapsed(started),
                error = e.toString(),
            )
        } catch (e: LinkageError) {
            // Errors such as UnsatisfiedLinkError from loading or calling native methods are
            // reported the same way.
            WindowsWhiteboardScan(
                enabled = true,
                totalMs = elapsed(started),
                error = e.toString(),
            )
        }
    }

    @Synchronized
    override fun close() {
        // Destroy only a live handle; resetting afterwards makes a second close do nothing.
        if (handle != 0L) nativeDestroy(handle)
        handle = 0L
    }

    companion object {
        /**
         * A missing property throws before loading; since the lazy value is not stored when its
         * initializer throws, a later call tries again.
         */
        private val loaded by lazy {
            val library = File(
                System.getProperty("whiteboard.native.path")
                    ?: error("Set whiteboard.native.path for this experiment"),
            )
            System.load(library.absolutePath)
            true
        }


        private fun ensureLoaded() = check(loaded)

        /**
         * Elapsed time in milliseconds, keeping fractions.
         */
        private fun elapsed(start: Long) = (System.nanoTime() - start) / 1_000_000.0

        fun candidateAreas(
            regions: List<PreprocessRegion>,
            width: Int,
            height: Int,
        ): IntArray {
            val padding = (16.0 * width / 1918).roundToInt()
            // Zero-size regions are skipped, padded boxes are clamped, and distinct drops repeated
            // quads before flattening; no usable region yields an empty array, which scan reports
            // as empty_candidate_regions.
            return regions.filter { it.bbox.width > 0 && it.bbox.height > 0 }.mapNotNull { region ->
                val left = (region.bbox.left - padding).coerceIn(0, width)
                val top = (region.bbox.top - padding).coerceIn(0, height)
                val right = (region.bbox.right + padding).coerceIn(0, width)
                val bottom = (region.bbox.bottom + padding).coerceIn(0, height)
                if (right > left && bottom > top) listOf(left, top, right, bottom) else null
            }.distinct().flatten().toIntArray()
        }
    }
}
