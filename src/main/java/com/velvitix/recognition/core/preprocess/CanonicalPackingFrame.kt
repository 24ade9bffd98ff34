/*
 * Picks a downscale factor for a source frame so that its long and short sides fit limits chosen
 * by aspect ratio, without enlarging it and without going below a floor scale. forSourceFrame
 * classifies the frame as square-like or rectangular, takes the matching limits, and returns both
 * the raw fit scale and the applied scale, plus whether the floor raised it.
 */
package com.velvitix.recognition.core.preprocess

import kotlin.math.max
import kotlin.math.min

data class CanonicalPackingFrame(
    val frameClass: String,
    val longSideLimit: Int,
    val shortSideLimit: Int,
    val fitScale: Double,
    val scale: Double,
    val clamped: Boolean,
) {
    companion object {
        const val CLASS_RECTANGULAR = "rectangular"
        const val CLASS_SQUARE_LIKE = "square_like"

        private const val RECTANGULAR_LONG_SIDE_LIMIT = 1280
        private const val RECTANGULAR_SHORT_SIDE_LIMIT = 640
        private const val SQUARE_LIKE_LONG_SIDE_LIMIT = 1280
        private const val SQUARE_LIKE_SHORT_SIDE_LIMIT = 1280
        private const val SQUARE_LIKE_ASPECT_THRESHOLD = 1.35
        private const val MIN_CANONICAL_SCALE = 0.25

        fun forSourceFrame(frameWidth: Int, frameHeight: Int): CanonicalPackingFrame {
            // Coercing to at least 1 keeps the aspect-ratio and fit divisions finite even for zero
            // or negative dimensions.
            val longSide = max(frameWidth, frameHeight).coerceAtLeast(1)
            val shortSide = min(frameWidth, frameHeight).coerceAtLeast(1)
            val aspectRatio = longSide.toDouble() / shortSide.toDouble()
            // Example: 1920x1080 gives ratio 1.78, above 1.35, so it is rectangular and its fit
            // scale is min(1280/1920, 640/1080, 1.0), about 0.593.
            val isSquareLike = aspectRatio <= SQUARE_LIKE_ASPECT_THRESHOLD
            val frameClass = if (isSquareLike) CLASS_SQUARE_LIKE else CLASS_RECTANGULAR
            val longLimit =
                if (isSquareLike) SQUARE_LIKE_LONG_SIDE_LIMIT else RECTANGULAR_LONG_SIDE_LIMIT
            val shortLimit =
                if (isSquareLike) SQUARE_LIKE_SHORT_SIDE_LIMIT else RECTANGULAR_SHORT_SIDE_LIMIT
            // Never upscale: the fit scale is capped at 1.0
            val fitScale =
                minOf(
                    longLimit.toDouble() / longSide.toDouble(),
                    shortLimit.toDouble() / shortSide.toDouble(),
                    1.0,
                )
            // The floor wins for very large frames: 8000x4000 fits at 0.16, so scale becomes 0.25
            // and clamped is true, leaving the result above the limits.
            val actualScale = fitScale.coerceAtLeast(MIN_CANONICAL_SCALE)
            return CanonicalPackingFrame(
                frameClass = frameClass,
                longSideLimit = longLimit,
                shortSideLimit = shortLimit,
                fitScale = fitScale,
                scale = actualScale,
                clamped = actualScale > fitScale,
            )
        }
    }
}
