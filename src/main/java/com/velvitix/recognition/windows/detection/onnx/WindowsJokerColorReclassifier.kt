/*
 * Rechecks cards the detector labelled as either joker by sampling the ink colour inside each
 * card's box, and relabels a card when the colour disagrees. reclassifyWithStats reads the frame's
 * pixels once and walks the cards in order. It calls classifyByInkColor only for joker-labelled
 * cards, and every other card passes through untouched. classifyByInkColor maps normalized bounds
 * to a pixel region, builds a luminance histogram over a sparse grid and averages red excess over
 * the darkest fifth. That average is compared with BIG_JOKER_RED_EXCESS to pick a label, and each
 * joker adds one diagnostic sample and counter updates to the returned stats.
 */
package com.velvitix.recognition.windows.detection.onnx

import com.velvitix.recognition.core.inference.RecognitionBounds
import com.velvitix.recognition.core.inference.RecognizedCardModel
import com.velvitix.recognition.windows.frame.FrameImage
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

internal class WindowsJokerColorReclassifier {
    fun reclassify(
        frame: FrameImage,
        cards: List<RecognizedCardModel>
    ): List<RecognizedCardModel> {
        // Makes the same decisions as reclassifyWithStats; the stats are built and then dropped.
        return reclassifyWithStats(frame, cards).cards
    }

    fun reclassifyWithStats(
        frame: FrameImage,
        cards: List<RecognizedCardModel>
    ): JokerColorReclassificationResult {
        // An empty list returns the same list with default stats and never reads the frame's
        // pixels.
        if (cards.isEmpty()) {
            return JokerColorReclassificationResult(
                cards = cards,
                stats = JokerColorReclassificationStats()
            )
        }

        // Pixels are read once here and shared by every card's classification, so the per-card
        // work only indexes into this array.
        val pixels = frame.readPixels { it }
        var totalCount = 0
        var dToXCount = 0
        var xToDCount = 0
        var unchangedCount = 0
        var lowMarginCount = 0
        var invalidRoiCount = 0
        var errorCount = 0
        var minMargin: Double? = null
        var lastErrorType: String? = null
        val samples = ArrayList<JokerColorSampleDiagnostic>()

        // map keeps list order and size, and non-joker cards come back as the same instance.
        val updated = cards.map { card ->
            if (card.originalLabel != BIG_JOKER && card.originalLabel != SMALL_JOKER) {
                return@map card
            }
            totalCount += 1
            // Any Exception from classification keeps the detector's label and is recorded as a
            // fallback sample; lastErrorType holds only the most recent error's class name.
            val decision = try {
                classifyByInkColor(frame, pixels, card.bounds)
            } catch (error: Exception) {
                errorCount += 1
                lastErrorType = error::class.java.simpleName
                samples += JokerColorSampleDiagnostic(
                    detectorLabel = card.originalLabel,
                    finalLabel = card.originalLabel,
                    status = STATUS_FALLBACK_ERROR,
                    bounds = card.bounds,
                    errorType = error::class.java.simpleName
                )
                return@map card
            }
            // A null decision means the box mapped to a region that is too small or empty, so the
            // card keeps its label.
            if (decision == null) {
                invalidRoiCount += 1
                samples += JokerColorSampleDiagnostic(
                    detectorLabel = card.originalLabel,
                    finalLabel = card.originalLabel,
                    status = STATUS_FALLBACK_INVALID_ROI,
                    bounds = card.bounds
                )
                return@map card
            }

            // This is the distance from the decision threshold: redExcess 21.5 gives margin 1.5,
            // which counts as low because it is under 3.0. minMargin is the smallest margin over
            // all jokers that got a decision, and it stays null if none did.
            val margin = abs(decision.redExcess - BIG_JOKER_RED_EXCESS)
            minMargin = minMargin?.let { min(it, margin) } ?: margin
            if (margin < LOW_MARGIN_THRESHOLD) {
                lowMarginCount += 1
            }

            // The comparison is against originalLabel, not the current classLabel, so a card
            // counts as corrected only when the colour disagrees with the detector.
            if (decision.label == card.originalLabel) {
                unchangedCount += 1
                samples += JokerColorSampleDiagnostic(
                    detectorLabel = card.originalLabel,
                    finalLabel = decision.label,
                    status = STATUS_UNCHANGED,
                    bounds = card.bounds,
                    redExcess = decision.redExcess,
                    margin = margin
                )
                return@map card
            }

            // dToXCount counts BIG_JOKER cards relabelled SMALL_JOKER; xToDCount counts the
            // reverse.
            if (card.originalLabel == BIG_JOKER) {
                dToXCount += 1
            } else {
                xToDCount += 1
            }
            samples += JokerColorSampleDiagnostic(
                detectorLabel = card.originalLabel,
                finalLabel = decision.label,
                status = STATUS_CORRECTED,
                bounds = card.bounds,
                redExcess = decision.redExcess,
                margin = margin
            )
            // classLabel and classId change together so the id matches the new label, while
            // originalLabel keeps the detector's value.
            card.copy(classLabel = decision.label, classId = if (decision.label == BIG_JOKER) BIG_JOKER_CLASS_ID else SMALL_JOKER_CLASS_ID)
        }

        return JokerColorReclassificationResult(
            cards = updated,
            stats = JokerColorReclassificationStats(
                totalCount = totalCount,
                dToXCount = dToXCount,
                xToDCount = xToDCount,
                unchangedCount = unchangedCount,
                lowMarginCount = lowMarginCount,
                invalidRoiCount = invalidRoiCount,
                errorCount = errorCount,
                minMargin = minMargin,
                lastErrorType = lastErrorType,
                samples = samples
            )
        )
    }

    /**
     * Returns null when the frame has no size or the region is too small; otherwise returns the
     * label together with the averaged red excess it was chosen from.
     */
    private fun classifyByInkColor(
        frame: FrameImage,
        pixels: ByteArray,
        bounds: RecognitionBounds
    ): ColorDecision? {
        val frameWidth = frame.width
        val frameHeight = frame.height
        if (frameWidth <= 0 || frameHeight <= 0) {
            return null
        }

        // Bounds are fractions of the frame size. Right and bottom are forced at least one pixel
        // past left and top, so width and height are never zero before the MIN_ROI_SIZE test.
        val left = (bounds.x * frameWidth).toInt().coerceIn(0, frameWidth - 1)
        val top = (bounds.y * frameHeight).toInt().coerceIn(0, frameHeight - 1)
        val right = (bounds.right * frameWidth).toInt().coerceIn(left + 1, frameWidth)
        val bottom = (bounds.bottom * frameHeight).toInt().coerceIn(top + 1, frameHeight)
        val width = right - left
        val height = bottom - top
        if (width < MIN_ROI_SIZE || height < MIN_ROI_SIZE) {
            return null
        }

        // Trims 15% of the box from each side before sampling; a 100-pixel-wide box gives insetX
        // 15 and samples columns 15 to 84.
        val insetX = (width * ROI_INSET_RATIO).toInt()
        val insetY = (height * ROI_INSET_RATIO).toInt()
        val sampleLeft = left + insetX
        val sampleRight = right - insetX
        val sampleTop = top + insetY
        val sampleBottom = bottom - insetY
        if (sampleLeft >= sampleRight || sampleTop >= sampleBottom) {
            return null
        }

        val sampleWidth = sampleRight - sampleLeft
        val sampleHeight = sampleBottom - sampleTop
        // Stepping by a 32nd of the sample size keeps the grid near 32 by 32 points. The 70-pixel
        // sample above gives stepX 2 and 35 columns, and samples narrower than 32 pixels step by
        // 1.
        val stepX = (sampleWidth / SAMPLE_GRID_SIZE).coerceAtLeast(1)
        val stepY = (sampleHeight / SAMPLE_GRID_SIZE).coerceAtLeast(1)
        val redExcessByLuminance = IntArray(256)
        val luminanceCounts = IntArray(256)
        var totalCount = 0

        var y = sampleTop
        while (y < sampleBottom) {
            var x = sampleLeft
            while (x < sampleRight) {
                // The bytes at offset, offset+1 and offset+2 are read as red, green and blue,
                // located with the frame's row stride and bytes per pixel.
                val offset = y * frame.rowStride + x * frame.pixelFormat.bytesPerPixel
                val red = pixels[offset].toInt() and 0xFF
                val green = pixels[offset + 1].toInt() and 0xFF
                val blue = pixels[offset + 2].toInt() and 0xFF
                // The integer weights sum to 256, so the shift yields a luminance of 0 to 255 that
                // indexes the 256-entry histograms directly.
                val luminance = (red * 77 + green * 150 + blue * 29) shr 8
                luminanceCounts[luminance] += 1
                // Red excess is red minus the larger of green and blue. It is summed per luminance
                // bin so the darkest pixels can be averaged afterwards.
                redExcessByLuminance[luminance] += red - max(green, blue)
                totalCount += 1
                x += stepX
            }
            y += stepY
        }

        if (totalCount == 0) {
            return null
        }

        // Average the red excess over the darkest fifth of the sampled pixels.
        val darkestCount = (totalCount / DARKEST_PIXEL_DIVISOR).coerceAtLeast(1)
        // Bins are walked from darkest upward, and a bin that is only partly needed adds its
        // summed excess scaled by used/count. For example, 100 samples give darkestCount 20; 15
        // pixels at luminance 10 summing 600 and 10 pixels at 12 summing 200 add 600 + 100, so the
        // average is 35, above 23.0, giving BIG_JOKER.
        var remaining = darkestCount
        var redExcessSum = 0.0
        for (luminance in luminanceCounts.indices) {
            val count = luminanceCounts[luminance]
            if (count == 0) {
                continue
            }
            val used = min(count, remaining)
            redExcessSum += redExcessByLuminance[luminance].toDouble() * used.toDouble() / count.toDouble()
            remaining -= used
            if (remaining == 0) {
                break
            }
        }
        val darkestRedExcess = redExcessSum / darkestCount.toDouble()
        // A value of exactly 23.0 is not greater than the threshold, so it yields SMALL_JOKER.
        return ColorDecision(
            label = if (darkestRedExcess > BIG_JOKER_RED_EXCESS) BIG_JOKER else SMALL_JOKER,
            redExcess = darkestRedExcess
        )
    }

    private data class ColorDecision(
        val label: String,
        val redExcess: Double
    )

    private companion object {
        const val BIG_JOKER = "D"
        const val SMALL_JOKER = "X"
        const val BIG_JOKER_CLASS_ID = 26
        const val SMALL_JOKER_CLASS_ID = 27
        const val MIN_ROI_SIZE = 4
        const val ROI_INSET_RATIO = 0.15f
        const val SAMPLE_GRID_SIZE = 32
        const val DARKEST_PIXEL_DIVISOR = 5
        const val BIG_JOKER_RED_EXCESS = 23.0
        const val LOW_MARGIN_THRESHOLD = 3.0
        const val STATUS_UNCHANGED = "unchanged"
        const val STATUS_CORRECTED = "corrected"
        const val STATUS_FALLBACK_INVALID_ROI = "fallback_invalid_roi"
        const val STATUS_FALLBACK_ERROR = "fallback_error"
    }
}
