package com.velvitix.recognition.core.inference

data class RecognizedCardModel(
    private val rawLabel: String,
    val confidence: Float,
    val bounds: RecognitionBounds,
    val classId: Int,
    val sourceTrackId: String? = null,
    val sourceRegionId: String? = null,
    val sourceAreaType: String? = null,
    val suit: String? = null,
    val isWildJoker: Boolean = false,
    val suitRecognition: CardSuitRecognitionDiagnostic? = null,
    private val classLabel: String = rawLabel
) {
    /**
     * Display form of the final label (classLabel, which a reclassification may change while
     * rawLabel keeps the detector's), recomputed on every read; both stay private, yet still
     * count in equals, hashCode and copy.
     */
    val label: String
        get() = CardLabels.displayName(classLabel)

    val originalLabel: String
        get() = rawLabel
}
