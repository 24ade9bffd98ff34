/*
 * Scores a runtime's detections against ground-truth cards. evaluate pairs predictions with truth
 * cards whose normalized labels agree and whose boxes overlap by at least iouThreshold. It takes
 * the highest-IoU pair first, removes both sides, then derives recall and precision from the
 * matched count. The result passes only when both rates reach their thresholds.
 */
package com.velvitix.recognition.core.benchmark

internal class RuntimeBenchmarkQualityEvaluator(
    private val iouThreshold: Double = 0.5,
    private val recallThreshold: Double = 0.90,
    private val precisionThreshold: Double = 0.85,
) {
    fun evaluate(
        groundTruth: RuntimeBenchmarkGroundTruth,
        predictions: List<RuntimeBenchmarkPrediction>,
    ): RuntimeBenchmarkQualityResult {
        var unmatchedTruth = groundTruth.cards.withIndex().map { it.index to it.value }.toMutableList()
        var unmatchedPredictions = predictions.indices.toMutableList()
        var matched = 0

        // Each pass rebuilds every remaining label-equal, above-threshold pair and keeps the best
        // one. The loop stops when none remain, so it makes at most min(predictions, cards)
        // matches.
        while (true) {
            val candidate = unmatchedPredictions
                .flatMap { predictionIndex ->
                    val prediction = predictions[predictionIndex]
                    val predictionLabel = RuntimeBenchmarkLabels.normalizeValueLabel(prediction.label)
                    unmatchedTruth.mapNotNull { (truthIndex, truth) ->
                        val truthLabel = RuntimeBenchmarkLabels.normalizeValueLabel(truth.label)
                        if (predictionLabel != truthLabel) return@mapNotNull null
                        val value = iou(prediction.bbox, truth.bbox)
                        if (value < iouThreshold) null else Match(predictionIndex, truthIndex, value)
                    }
                }
                .maxByOrNull { it.iou }
                ?: break

            unmatchedPredictions.remove(candidate.predictionIndex)
            // Removing by original index keeps each truth card matched at most once, even when two
            // cards are equal.
            unmatchedTruth.removeAll { it.first == candidate.truthIndex }
            matched += 1
        }

        val truthCount = groundTruth.cards.size
        val predictionCount = predictions.size
        val recall = if (truthCount == 0) 1.0 else matched.toDouble() / truthCount.toDouble()
        // Empty ground truth counts as full recall, while no predictions gives zero precision. For
        // example, 9 matches against 10 cards and 10 predictions gives 0.9 recall and 0.9
        // precision, which passes.
        val precision = if (predictionCount == 0) 0.0 else matched.toDouble() / predictionCount.toDouble()
        return RuntimeBenchmarkQualityResult(
            passed = recall >= recallThreshold && precision >= precisionThreshold,
            recall = recall,
            precision = precision,
            matchedCount = matched,
            missingCount = truthCount - matched,
            extraCount = predictionCount - matched,
        )
    }

    fun iou(a: RuntimeBenchmarkBox, b: RuntimeBenchmarkBox): Double {
        val left = maxOf(a.x, b.x)
        val top = maxOf(a.y, b.y)
        val right = minOf(a.right, b.right)
        val bottom = minOf(a.bottom, b.bottom)
        // Disjoint boxes give negative spans, which are clamped to zero so the intersection is
        // zero.
        val width = (right - left).coerceAtLeast(0f)
        val height = (bottom - top).coerceAtLeast(0f)
        val intersection = width * height
        val union = a.width * a.height + b.width * b.height - intersection
        return if (union <= 0f) 0.0 else intersection.toDouble() / union.toDouble()
    }

    private data class Match(
        val predictionIndex: Int,
        val truthIndex: Int,
        val iou: Double,
    )
}
