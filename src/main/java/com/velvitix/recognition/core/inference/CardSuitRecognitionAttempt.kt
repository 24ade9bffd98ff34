package com.velvitix.recognition.core.inference

/**
 * Result of one suit-recognition attempt.
 *
 * A null bound means no bounds were recorded for that stage.
 */
data class CardSuitRecognitionAttempt(
    val recognitionType: String,
    val placement: String,
    val color: String,
    val roiBounds: RecognitionBounds?,
    val componentBounds: RecognitionBounds?,
    val rightFactor: Float,
    val maskPixelCount: Int,
    val componentCount: Int,
    val eligibleComponentCount: Int,
    val selectedComponentArea: Int?,
    val templateSize: Int,
    val maxMseExclusive: Double,
    val minMargin: Double?,
    val bestMse: Double?,
    val secondBestMse: Double?,
    val margin: Double?,
    val result: String?,
    val rejectionReason: String?,
    val roiWidthFactor: Float,
    val roiHeightFactor: Float,
    val configSource: String,
    val boundaryEdges: List<String>,
)
