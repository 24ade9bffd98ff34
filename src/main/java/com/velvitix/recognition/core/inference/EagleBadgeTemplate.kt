/*
 * Builds one normalized template per side length 9 through 32 when the object initializes, giving
 * 24 entries. Each entry's weights have zero mean and unit Euclidean length. The prefix fields
 * split the top quarter of rows from the remaining rows.
 */
package com.velvitix.recognition.core.inference

import kotlin.math.floor
import kotlin.math.sqrt

/**
 * 把 16×16 原始灰度模板缩放到 9..32 像素的各个尺寸。
 * 点 x 的中心在 ((x + 0.5) × 16 / targetW) - 0.5，随后按 0..15 做双线性采样；
 * 采样结果去均值并按范数归一化，同时预先算出前缀行权重和、总权重和与剩余部分范数。
 */
object EagleBadgeTemplate {
    /**
     * Inclusive upper end of the size range built below.
     */
    const val MAX_SIZE = 32

    data class Scaled(
        val size: Int,
        val weights: DoubleArray,
        val prefixRows: Int,
        val prefixWeightSum: Double,
        val totalWeightSum: Double,
        val remainingNorm: Double,
    )

    // 原始 16×16 灰度模板，按行存放。
    private val gray = intArrayOf(
        153, 130, 108, 105, 116, 137, 159, 170, 177, 173, 153, 128, 109,
        102, 97, 111, 122, 105, 104, 130, 167, 181, 162, 148, 144, 153,
        170, 181, 163, 120, 106, 153, 114, 108, 148, 179, 142, 107, 102,
        142, 184, 160, 143, 145, 164, 182, 128, 132, 114, 136, 175, 138,
        126, 154, 162, 189, 217, 211, 204, 162, 126, 162, 174, 128, 119,
        167, 147, 86, 127, 221, 232, 225, 229, 217, 223, 180, 111, 92,
        172, 166, 136, 170, 102, 79, 123, 226, 237, 233, 233, 225, 235,
        184, 104, 81, 144, 179, 159, 153, 79, 79, 127, 209, 221, 211,
        210, 206, 223, 186, 125, 83, 105, 173, 170, 141, 75, 78, 139,
        195, 202, 216, 209, 199, 192, 151, 114, 82, 89, 160, 168, 145,
        75, 80, 156, 181, 186, 217, 207, 220, 207, 114, 76, 74, 90,
        165, 164, 151, 76, 91, 173, 149, 177, 204, 211, 226, 191, 121,
        93, 75, 105, 166, 143, 170, 110, 143, 168, 113, 183, 197, 191,
        195, 180, 185, 175, 97, 142, 174, 119, 170, 172, 179, 151, 142,
        188, 189, 167, 167, 165, 184, 181, 109, 173, 154, 100, 128, 193,
        168, 116, 126, 125, 111, 102, 117, 180, 215, 178, 172, 159, 122,
        93, 93, 133, 173, 152, 108, 87, 71, 67, 85, 153, 206, 194,
        176, 123, 140, 89, 101, 117, 123, 168, 176, 153, 146, 144, 148,
        168, 180, 155, 120, 152, 204, 94, 141, 177, 143, 128, 136, 141,
        162, 170, 160, 147, 129, 133, 157, 208, 235,
    )

    /**
     * List index is size minus 9, for example scaled[0] has size 9 and scaled[23] has size 32.
     */
    val scaled: List<Scaled> = (9..MAX_SIZE).map { targetSize ->
        val pixels = DoubleArray(targetSize * targetSize) { index ->
            val xRaw = (((index % targetSize) + 0.5) * 16.0 / targetSize - 0.5).coerceIn(0.0, 15.0)
            val yRaw = (((index / targetSize) + 0.5) * 16.0 / targetSize - 0.5).coerceIn(0.0, 15.0)
            val x0 = floor(xRaw).toInt()
            val y0 = floor(yRaw).toInt()
            // At the clamped edge of 15 the neighbor stays 15 and dx is 0, so the index stays
            // inside the 256 values.
            val x1 = (x0 + 1).coerceAtMost(15)
            val y1 = (y0 + 1).coerceAtMost(15)
            val dx = xRaw - x0
            val dy = yRaw - y0
            val top = gray[y0 * 16 + x0] * (1.0 - dx) + gray[y0 * 16 + x1] * dx
            val bottom = gray[y1 * 16 + x0] * (1.0 - dx) + gray[y1 * 16 + x1] * dx
            top * (1.0 - dy) + bottom * dy
        }
        val mean = pixels.average()
        // This is a sum, not an average, so norm is the vector length and the weights below have
        // length 1.
        val variance = pixels.sumOf { (it - mean) * (it - mean) }
        val norm = sqrt(variance)
        val weights = DoubleArray(pixels.size) { (pixels[it] - mean) / norm }
        // Size 9 gives 2 prefix rows, and size 32 gives 8.
        val prefixRows = (targetSize / 4).coerceAtLeast(1)
        // Weights are row-major, so the first prefixRows × size entries are the top rows.
        val prefixWeightSum = weights.take(prefixRows * targetSize).sum()
        val totalWeightSum = weights.sum()
        // This is the norm of the rows after the prefix; its square plus the prefix's squared norm
        // is 1.
        val remainingNorm = sqrt((prefixRows * targetSize until weights.size).sumOf { index ->
            weights[index] * weights[index]
        })
        Scaled(targetSize, weights, prefixRows, prefixWeightSum, totalWeightSum, remainingNorm)
    }
}
