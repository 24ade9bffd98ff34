/*
 * Scans a frame for eagle cards by handing a per-pixel reader to EagleCardDetector, over either
 * the given areas or null. Every returned box becomes a hit with confidence 1. The hits are
 * deduplicated and injected under label "E" with class -2. The detector's own stats are kept, with
 * only hitCount and error replaced.
 */
package com.velvitix.recognition.windows.detection.onnx

import com.velvitix.recognition.core.inference.EagleCardDetector
import com.velvitix.recognition.core.inference.RecognizedCardModel
import com.velvitix.recognition.core.inference.SpecialCardDetection
import com.velvitix.recognition.core.inference.SpecialCardHit
import com.velvitix.recognition.core.inference.SpecialCardScanResult
import com.velvitix.recognition.core.inference.SpecialCardScanStats
import com.velvitix.recognition.core.inference.deduplicateSpecialCardHits
import com.velvitix.recognition.core.inference.injectSpecialCardDetections
import com.velvitix.recognition.windows.frame.FrameImage

class WindowsEagleCardClassifier {
    /**
     * Runs the full scan and throws the stats away.
     */
    fun classify(
        sourceFrame: FrameImage,
        cards: List<RecognizedCardModel>,
        enabled: Boolean,
        areas: IntArray? = null,
    ): List<RecognizedCardModel> {
        return classifyWithStats(sourceFrame, cards, enabled, areas).cards
    }

    fun classifyWithStats(
        sourceFrame: FrameImage,
        cards: List<RecognizedCardModel>,
        enabled: Boolean,
        areas: IntArray? = null,
    ): SpecialCardDetection {
        if (!enabled) {
            return SpecialCardDetection(cards, SpecialCardScanStats())
        }
        // An empty but non-null areas array skips the scan. A null array is passed to the detector
        // unchanged.
        if (areas != null && areas.isEmpty()) {
            return SpecialCardDetection(cards, SpecialCardScanStats(enabled = true))
        }
        var error: String? = null
        val result = runCatching {
            // Pixels are read lazily through the pixel reader with the same R, G, B byte order and opaque
            // alpha as the dragon scan.
            sourceFrame.readPixels { bytes ->
                EagleCardDetector.detectWithStats(
                    width = sourceFrame.width,
                    height = sourceFrame.height,
                    pixels = { x, y ->
                        val offset = y * sourceFrame.rowStride + x * sourceFrame.pixelFormat.bytesPerPixel
                        val r = bytes[offset].toInt() and 0xff
                        val g = bytes[offset + 1].toInt() and 0xff
                        val b = bytes[offset + 2].toInt() and 0xff
                        (0xff shl 24) or (r shl 16) or (g shl 8) or b
                    },
                    areas = areas,
                )
            }
        }.getOrElse {
            // On failure, boxes are empty and the stats reset to just enabled. Any
            // timing gathered before the failure is lost.
            error = "${it.javaClass.simpleName}: ${it.message.orEmpty()}"
            SpecialCardScanResult(
                boxes = emptyList(),
                stats = SpecialCardScanStats(enabled = true),
            )
        }
        // The detector returns boxes only, so every hit gets a fixed confidence of 1.
        val hits = deduplicateSpecialCardHits(result.boxes.map { box ->
            SpecialCardHit(
                box = box,
                confidence = 1f,
            )
        })
        // The detector's timings and counts are kept. hitCount is replaced with the deduplicated
        // count, and error is null unless the scan threw.
        val nativeStats = result.stats
        return SpecialCardDetection(
            cards = injectSpecialCardDetections(
                cards,
                hits,
                "E",
                EAGLE_CLASS_ID,
                sourceFrame.width,
                sourceFrame.height,
            ),
            stats = nativeStats.copy(hitCount = hits.size, error = error),
        )
    }

    private companion object {
        const val EAGLE_CLASS_ID = -2
    }
}
