/*
 * Fits an original image into the model input with one aspect-preserving scale plus padding, then
 * maps detections back. compute derives every field from the image size and spec, and
 * toOriginalBounds reads only those fields, so a detection must be converted with the transform
 * built for its own image and spec.
 */
package com.velvitix.recognition.core.model

import kotlin.math.min
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

data class DetectionLetterboxTransform(
    val scale: Float,
    val scaledWidth: Int,
    val scaledHeight: Int,
    val padLeft: Int,
    val padTop: Int,
    val padRight: Int,
    val padBottom: Int,
    val originalWidth: Int,
    val originalHeight: Int,
    val modelInputWidth: Int,
    val modelInputHeight: Int
) {

    companion object {
        /**
         * Example: a 640x640 image into a 1280x640 input gives ratios 2.0 and 1.0, so scale 1.0,
         * scaled size 640x640, padLeft and padRight 320, padTop and padBottom 0.
         */
        fun compute(
            originalWidth: Int,
            originalHeight: Int,
            modelSpec: DetectionModelSpec
        ): DetectionLetterboxTransform {
            val targetWidth = modelSpec.inputWidth
            val targetHeight = modelSpec.inputHeight
            val widthRatio = targetWidth.toFloat() / originalWidth
            val heightRatio = targetHeight.toFloat() / originalHeight
            // Taking the smaller ratio keeps the whole image inside the input on both axes.
            val scale = min(widthRatio, heightRatio)
            val scaledWidth = (originalWidth * scale).toInt()
            val scaledHeight = (originalHeight * scale).toInt()
            // Integer division puts any odd leftover pixel on the right or bottom; for 641 spare
            // pixels, left gets 320 and right 321.
            val padLeft = (targetWidth - scaledWidth) / 2
            val padTop = (targetHeight - scaledHeight) / 2
            val padRight = targetWidth - scaledWidth - padLeft
            val padBottom = targetHeight - scaledHeight - padTop

            return DetectionLetterboxTransform(
                scale = scale,
                scaledWidth = scaledWidth,
                scaledHeight = scaledHeight,
                padLeft = padLeft,
                padTop = padTop,
                padRight = padRight,
                padBottom = padBottom,
                originalWidth = originalWidth,
                originalHeight = originalHeight,
                modelInputWidth = targetWidth,
                modelInputHeight = targetHeight
            )
        }
    }

    // Maps a center-based detection in model input space back to clamped, normalized bounds of the original image.
    fun toOriginalBounds(detection: DetectionResult): DetectionNormalizedBounds {
        val inputW = modelInputWidth.toFloat()
        val inputH = modelInputHeight.toFloat()
        // Detection coordinates are a center and size normalized to the padded model input, so
        // corners are found before scaling.
        val x1Normalized = detection.x - detection.width / 2f
        val y1Normalized = detection.y - detection.height / 2f
        val x2Normalized = detection.x + detection.width / 2f
        val y2Normalized = detection.y + detection.height / 2f
        val x1Padded = x1Normalized * inputW
        val y1Padded = y1Normalized * inputH
        val x2Padded = x2Normalized * inputW
        val y2Padded = y2Normalized * inputH
        // Removing the padding offset and then dividing by scale undoes compute; in the example
        // above, x 0.5 becomes 640, then 320, then 0.5 of the width.
        val x1Original = (x1Padded - padLeft) / scale
        val y1Original = (y1Padded - padTop) / scale
        val x2Original = (x2Padded - padLeft) / scale
        val y2Original = (y2Padded - padTop) / scale
        val left = (x1Original / originalWidth).coerceIn(0f, 1f)
        val top = (y1Original / originalHeight).coerceIn(0f, 1f)
        val right = (x2Original / originalWidth).coerceIn(0f, 1f)
        val bottom = (y2Original / originalHeight).coerceIn(0f, 1f)
        return DetectionNormalizedBounds(
            x = left,
            y = top,
            width = (right - left).coerceAtLeast(0f),
            height = (bottom - top).coerceAtLeast(0f)
        )
    }
}
