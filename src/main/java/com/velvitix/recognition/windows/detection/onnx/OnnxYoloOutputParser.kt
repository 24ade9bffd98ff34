/*
 * Turns one raw ONNX detection tensor into a list of DetectionResult boxes whose centre and size
 * are fractions of the model input. parse checks the output shape against the model spec and then
 * picks a decoder by architecture. The YOLO11 path reads an attribute-major tensor of centre boxes
 * and per-class scores, filters by confidence and runs greedy NMS. The YOLO26_E2E path reads one
 * six-value corner row per detection and skips NMS. Both paths cap the result at maxDetections.
 */
package com.velvitix.recognition.windows.detection.onnx

import com.velvitix.recognition.core.model.DetectionModelArchitecture
import com.velvitix.recognition.core.model.DetectionModelSpec
import com.velvitix.recognition.core.model.DetectionResult
import kotlin.math.max
import kotlin.math.min

internal class OnnxYoloOutputParser(
    private val maxDetections: Int = 100,
) {
    fun parse(
        output: OnnxTensorOutput,
        modelSpec: DetectionModelSpec,
        confidenceThreshold: Float,
        nmsThreshold: Float,
    ): List<DetectionResult> {
        // The shape is checked against the spec before either decoder does index arithmetic on the
        // flat data array.
        modelSpec.requireMatchingOutputShape(output.shape)
        return when (modelSpec.architecture) {
            DetectionModelArchitecture.YOLO11 -> parseYolo11(
                output = output,
                modelSpec = modelSpec,
                confidenceThreshold = confidenceThreshold,
                nmsThreshold = nmsThreshold,
            )
            DetectionModelArchitecture.YOLO26_E2E -> parseYolo26(
                output = output,
                modelSpec = modelSpec,
                confidenceThreshold = confidenceThreshold,
            )
        }
    }

    private fun parseYolo11(
        output: OnnxTensorOutput,
        modelSpec: DetectionModelSpec,
        confidenceThreshold: Float,
        nmsThreshold: Float,
    ): List<DetectionResult> {
        // The batch dimension is dropped, so [1, 32, 8400] becomes [32, 8400]: 32 rows (4 box rows
        // plus 28 class rows) by 8400 anchors, and shape[1] is the anchor count.
        val shape = output.shape.normalizedShape()
        val anchorCount = shape[1]
        val candidates = mutableListOf<DetectionResult>()
        repeat(anchorCount) { anchor ->
            var classScore = 0f
            // The search starts at score 0 and index -1, so an anchor whose class scores are all
            // zero or negative is skipped even if the threshold is zero or below.
            var classIndex = -1
            // Rows 0..3 hold the box, followed by one score row per class (28 classes).
            repeat(28) { classOffset ->
                val score = output.data[(4 + classOffset) * anchorCount + anchor]
                // A strict comparison keeps the lowest class index when two scores tie.
                if (score > classScore) {
                    classScore = score
                    classIndex = classOffset
                }
            }
            // This return skips only the current anchor, not the whole loop.
            if (classIndex < 0 || classScore < confidenceThreshold) return@repeat

            // Box row k for this anchor sits at k * anchorCount + anchor. A null result drops the
            // anchor, and the placeholder confidence and class are replaced below.
            normalizeCenterBox(
                centerX = output.data[anchor],
                centerY = output.data[anchorCount + anchor],
                width = output.data[anchorCount * 2 + anchor],
                height = output.data[anchorCount * 3 + anchor],
                inputWidth = modelSpec.inputWidth,
                inputHeight = modelSpec.inputHeight,
            )?.let { bounds ->
                candidates += DetectionResult(
                    x = bounds.x,
                    y = bounds.y,
                    width = bounds.width,
                    height = bounds.height,
                    confidence = classScore,
                    classId = classIndex,
                )
            }
        }
        // The list must be sorted before NMS, because nms keeps the first box of each overlapping
        // group. The cap is applied after suppression.
        return nms(candidates.sortedByDescending { it.confidence }, nmsThreshold).take(maxDetections)
    }

    private fun parseYolo26(
        output: OnnxTensorOutput,
        modelSpec: DetectionModelSpec,
        confidenceThreshold: Float,
    ): List<DetectionResult> {
        val shape = output.shape.normalizedShape()
        // After the batch is dropped, [1, 300, 6] gives 300 rows of x1, y1, x2, y2, confidence,
        // class.
        val rows = shape[0]
        return List(rows) { row ->
            val offset = row * 6
            val confidence = output.data[offset + 4]
            // The class is stored as a float and truncated, so 3.0 becomes 3. Values outside 0..27
            // are rejected on the next line.
            val classIndex = output.data[offset + 5].toInt()
            if (confidence < confidenceThreshold || classIndex !in 0 until 28) return@List null
            // Corners are taken as input pixels and clamped to the input bounds before conversion.
            val x1 = output.data[offset].coerceIn(0f, modelSpec.inputWidth.toFloat())
            val y1 = output.data[offset + 1].coerceIn(0f, modelSpec.inputHeight.toFloat())
            val x2 = output.data[offset + 2].coerceIn(0f, modelSpec.inputWidth.toFloat())
            val y2 = output.data[offset + 3].coerceIn(0f, modelSpec.inputHeight.toFloat())
            // With a 640-wide input and x1=100, x2=300, this gives x = 400*0.5/640 = 0.3125 and
            // width = 200/640 = 0.3125. Swapped corners give zero width, and the coerceAtLeast(1)
            // guards avoid division by zero.
            DetectionResult(
                x = (x1 + x2) * 0.5f / modelSpec.inputWidth.coerceAtLeast(1),
                y = (y1 + y2) * 0.5f / modelSpec.inputHeight.coerceAtLeast(1),
                width = (x2 - x1).coerceAtLeast(0f) / modelSpec.inputWidth.coerceAtLeast(1),
                height = (y2 - y1).coerceAtLeast(0f) / modelSpec.inputHeight.coerceAtLeast(1),
                confidence = confidence,
                classId = classIndex,
            )
        }.filterNotNull().take(maxDetections)
    }

    /**
     * A value above 1.5 is divided by the input size, so centreX 320 at width 640 becomes 0.5.
     * Values of 1.5 or less are kept as fractions. Boxes with NaN, infinite or non-positive sizes
     * are rejected. The edges are clamped to [0,1] and the centre is recomputed, so centre 0.95
     * with width 0.2 becomes edges 0.85 and 1.0, centre 0.925, width 0.15.
     */
    private fun normalizeCenterBox(
        centerX: Float,
        centerY: Float,
        width: Float,
        height: Float,
        inputWidth: Int,
        inputHeight: Int,
    ): DetectionResult? {
        val normalizedCenterX = if (centerX > PIXEL_COORDINATE_SENTINEL) centerX / inputWidth.coerceAtLeast(1) else centerX
        val normalizedCenterY = if (centerY > PIXEL_COORDINATE_SENTINEL) centerY / inputHeight.coerceAtLeast(1) else centerY
        val normalizedWidth = if (width > PIXEL_COORDINATE_SENTINEL) width / inputWidth.coerceAtLeast(1) else width
        val normalizedHeight = if (height > PIXEL_COORDINATE_SENTINEL) height / inputHeight.coerceAtLeast(1) else height
        if (normalizedCenterX.isNaN() || normalizedCenterY.isNaN() || normalizedWidth.isNaN() || normalizedHeight.isNaN()) return null
        if (normalizedCenterX.isInfinite() || normalizedCenterY.isInfinite() || normalizedWidth.isInfinite() || normalizedHeight.isInfinite()) return null
        if (normalizedWidth <= 0f || normalizedHeight <= 0f) return null
        val left = (normalizedCenterX - normalizedWidth * 0.5f).coerceIn(0f, 1f)
        val top = (normalizedCenterY - normalizedHeight * 0.5f).coerceIn(0f, 1f)
        val right = (normalizedCenterX + normalizedWidth * 0.5f).coerceIn(0f, 1f)
        val bottom = (normalizedCenterY + normalizedHeight * 0.5f).coerceIn(0f, 1f)
        return DetectionResult(
            x = (left + right) * 0.5f,
            y = (top + bottom) * 0.5f,
            width = (right - left).coerceAtLeast(0f),
            height = (bottom - top).coerceAtLeast(0f),
            confidence = 0f,
            classId = -1,
        )
    }

    /**
     * Greedy suppression: a candidate is kept unless its IoU with an already accepted box is
     * strictly above the threshold. classId is not compared, so boxes of different classes
     * suppress each other.
     */
    private fun nms(
        candidates: List<DetectionResult>,
        threshold: Float,
    ): List<DetectionResult> {
        val accepted = mutableListOf<DetectionResult>()
        candidates.forEach { candidate ->
            if (accepted.none { existing -> iou(candidate, existing) > threshold }) {
                accepted += candidate
            }
        }
        return accepted
    }

    /**
     * Two 0.2x0.2 boxes offset by 0.1 horizontally give intersection 0.02 and union 0.06, so IoU
     * is about 0.333. A zero union returns 0, so zero-area boxes never suppress anything.
     */
    private fun iou(a: DetectionResult, b: DetectionResult): Float {
        val aLeft = a.x - a.width * 0.5f
        val aTop = a.y - a.height * 0.5f
        val aRight = a.x + a.width * 0.5f
        val aBottom = a.y + a.height * 0.5f
        val bLeft = b.x - b.width * 0.5f
        val bTop = b.y - b.height * 0.5f
        val bRight = b.x + b.width * 0.5f
        val bBottom = b.y + b.height * 0.5f
        val interLeft = max(aLeft, bLeft)
        val interTop = max(aTop, bTop)
        val interRight = min(aRight, bRight)
        val interBottom = min(aBottom, bBottom)
        val interWidth = max(0f, interRight - interLeft)
        val interHeight = max(0f, interBottom - interTop)
        val interArea = interWidth * interHeight
        val union = a.width * a.height + b.width * b.height - interArea
        return if (union > 0f) interArea / union else 0f
    }

    /**
     * Non-positive dimensions such as dynamic -1 are removed. A leading 1 is dropped only when
     * more than two dimensions remain.
     */
    private fun IntArray.normalizedShape(): List<Int> {
        val dimensions = filter { it > 0 }
        return if (dimensions.size > 2 && dimensions.first() == 1) dimensions.drop(1) else dimensions
    }

    private companion object {
        // Box values above this are treated as pixel coordinates and divided by the input size.
        const val PIXEL_COORDINATE_SENTINEL = 1.5f
    }
}
