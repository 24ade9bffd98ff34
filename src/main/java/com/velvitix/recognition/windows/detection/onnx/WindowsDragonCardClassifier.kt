/*
 * Scans a frame for dragon cards. The search areas are first merged into ROIs, and each ROI's
 * pixels are copied into opaque ARGB ints and passed to native code. The native code returns a
 * float array: a header of timings and counts, then five-float hit records. Stats add up across
 * ROIs. Hits are deduplicated and then injected into the card list under label "L". Any throwable
 * is turned into an error string, and hits collected before it are still injected.
 */
package com.velvitix.recognition.windows.detection.onnx

import com.velvitix.recognition.core.inference.RecognizedCardModel
import com.velvitix.recognition.core.inference.SpecialCardDetection
import com.velvitix.recognition.core.inference.SpecialCardHit
import com.velvitix.recognition.core.inference.SpecialCardPixelBox
import com.velvitix.recognition.core.inference.SpecialCardScanStats
import com.velvitix.recognition.core.inference.deduplicateSpecialCardHits
import com.velvitix.recognition.core.inference.injectSpecialCardDetections
import com.velvitix.recognition.core.inference.mergeSpecialCardSearchAreas
import com.velvitix.recognition.core.inference.totalSpecialCardRoiPixels
import com.velvitix.recognition.windows.capture.WindowsCoreNativeLibrary
import com.velvitix.recognition.windows.frame.FrameImage

/**
 * 龙卡 ROI 的查找逻辑在 native 中实现。这里负责把当前帧里的 ROI 像素
 * 按行交给 native，回收命中矩形；classId 为 -3。
 */
class WindowsDragonCardClassifier {
    fun classify(
        sourceFrame: FrameImage,
        cards: List<RecognizedCardModel>,
        enabled: Boolean,
        areas: IntArray? = null,
    ): List<RecognizedCardModel> {
        return classifyWithStats(
            sourceFrame = sourceFrame,
            cards = cards,
            enabled = enabled,
            areas = areas,
        ).cards
    }

    fun classifyWithStats(
        sourceFrame: FrameImage,
        cards: List<RecognizedCardModel>,
        enabled: Boolean,
        areas: IntArray? = null,
    ): SpecialCardDetection {
        // When the scan is disabled, the cards come back unchanged with default stats, and nothing
        // is loaded or read.
        if (!enabled) {
            return SpecialCardDetection(
                cards = cards,
                stats = SpecialCardScanStats(),
            )
        }
        // If there are no ROIs after merging, the stats are marked enabled but everything else
        // stays zero, and the native library is not touched.
        val rois = mergeSpecialCardSearchAreas(areas, sourceFrame.width, sourceFrame.height)
        if (rois.isEmpty()) {
            return SpecialCardDetection(
                cards = cards,
                stats = SpecialCardScanStats(enabled = true),
            )
        }

        var copyMs = 0L
        var maskMs = 0L
        var searchMs = 0L
        var componentCount = 0
        var candidateCount = 0
        var windowCount = 0L
        val hits = mutableListOf<SpecialCardHit>()
        // runCatching also catches Errors such as a failed library load. Partial counters and hits
        // survive, and the message ends up in stats.error.
        val error = runCatching {
            WindowsCoreNativeLibrary.ensureLoaded()
            sourceFrame.readPixels { bytes ->
                val bytesPerPixel = sourceFrame.pixelFormat.bytesPerPixel
                rois.forEach { roi ->
                    val copyStartedAt = System.nanoTime()
                    // For example, a 40×30 ROI needs a buffer of 1200 ints, filled in row-major
                    // order.
                    val pixels = IntArray(roi.width * roi.height)
                    var target = 0
                    for (y in roi.top until roi.bottom) {
                        // For example, with bytesPerPixel 4, rowStride 7680, y = 10 and left = 5,
                        // reading starts at byte 76800 + 20 = 76820.
                        var source = y * sourceFrame.rowStride + roi.left * bytesPerPixel
                        repeat(roi.width) {
                            // The first three bytes of each pixel are read as R, G and B, any
                            // further bytes are ignored, and alpha is forced to 0xff.
                            val r = bytes[source].toInt() and 0xff
                            val g = bytes[source + 1].toInt() and 0xff
                            val b = bytes[source + 2].toInt() and 0xff
                            pixels[target++] = (0xff shl 24) or (r shl 16) or (g shl 8) or b
                            source += bytesPerPixel
                        }
                    }
                    // Integer division truncates each ROI's copy time on its own, so copies
                    // shorter than 1 ms add nothing to the total.
                    copyMs += (System.nanoTime() - copyStartedAt) / 1_000_000

                    val output = detectRoiNative(pixels, roi.width, roi.height, roi.left, roi.top)
                    if (output.isEmpty()) return@forEach
                    // output[0] holds the header length. A header shorter than HEADER_LENGTH or
                    // longer than the array makes the whole ROI count for nothing: no stats and no
                    // hits.
                    val headerLength = output[0].toInt()
                    if (headerLength < HEADER_LENGTH || headerLength > output.size) return@forEach
                    maskMs += output[1].toLong()
                    searchMs += output[2].toLong()
                    componentCount += output[4].toInt()
                    candidateCount += output[5].toInt()
                    windowCount += output[6].toLong()
                    var offset = headerLength
                    // Each record is left, top, right, bottom, confidence. The condition offset +
                    // 4 < size requires a complete record, so a trailing partial record is
                    // dropped.
                    while (offset + 4 < output.size) {
                        hits.add(
                            SpecialCardHit(
                                box = SpecialCardPixelBox(
                                    left = output[offset].toInt(),
                                    top = output[offset + 1].toInt(),
                                    right = output[offset + 2].toInt(),
                                    bottom = output[offset + 3].toInt(),
                                ),
                                confidence = output[offset + 4],
                            )
                        )
                        offset += 5
                    }
                }
            }
        }.exceptionOrNull()?.let { "${it.javaClass.simpleName}: ${it.message.orEmpty()}" }
        // Deduplication happens before injection, so hitCount counts the deduplicated hits, not
        // the raw native records.
        val deduplicatedHits = deduplicateSpecialCardHits(hits)
        return SpecialCardDetection(
            cards = injectSpecialCardDetections(
                cards,
                deduplicatedHits,
                "L",
                DRAGON_CLASS_ID,
                sourceFrame.width,
                sourceFrame.height,
            ),
            stats = SpecialCardScanStats(
                enabled = true,
                copyMs = copyMs,
                maskMs = maskMs,
                searchMs = searchMs,
                roiCount = rois.size,
                roiPixels = totalSpecialCardRoiPixels(rois),
                componentCount = componentCount,
                candidateCount = candidateCount,
                windowCount = windowCount,
                hitCount = deduplicatedHits.size,
                error = error,
            ),
        )
    }

    /**
     * Binds to the native library. classifyWithStats calls WindowsCoreNativeLibrary.ensureLoaded()
     * before the first call. The ROI's left and top are passed as offsetX and offsetY.
     */
    @Suppress("FunctionName")
    private external fun detectRoiNative(
        pixels: IntArray,
        width: Int,
        height: Int,
        offsetX: Int,
        offsetY: Int,
    ): FloatArray

    private companion object {
        const val DRAGON_CLASS_ID = -3
        /**
         * The header fields read are at indexes 1, 2, 4, 5 and 6, so any header shorter than eight
         * floats is rejected.
         */
        const val HEADER_LENGTH = 8
    }
}
