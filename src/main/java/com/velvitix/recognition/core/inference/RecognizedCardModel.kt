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
    val suitRecognition: CardSuitRecognitionDiagnostic? = null
) {
    /**
     * Display form is recomputed on every read; rawLabel stays private, yet still counts in
     * equals, hashCode and copy.
     */
    val label: String
        get() = CardLabels.displayName(rawLabel)

    val originalLabel: String
        get() = rawLabel
}
