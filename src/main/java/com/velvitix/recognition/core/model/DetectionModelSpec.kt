/*
 * Declares a detector's architecture, input size and preprocessing, and rejects bad values at
 * construction with IllegalArgumentException. The two requireMatching methods then compare a
 * loaded model's actual tensor shapes against the declaration and throw IllegalStateException on
 * mismatch.
 */
package com.velvitix.recognition.core.model

data class DetectionModelSpec(
    val architecture: DetectionModelArchitecture,
    val inputWidth: Int,
    val inputHeight: Int,
    val preprocess: String = PREPROCESS_LETTERBOX
) {

    init {
        require(inputWidth > 0) { "model_spec.input_width must be positive" }
        require(inputHeight > 0) { "model_spec.input_height must be positive" }
        // The comparison ignores case, so LETTERBOX passes, but the stored string keeps its
        // original casing.
        require(preprocess.equals(PREPROCESS_LETTERBOX, ignoreCase = true)) {
            "model_spec.preprocess must be $PREPROCESS_LETTERBOX"
        }
    }

    fun requireMatchingInputShape(actualWidth: Int, actualHeight: Int) {
        check(actualWidth == inputWidth && actualHeight == inputHeight) {
            "Declared model_spec input ${inputWidth}x$inputHeight does not match runtime tensor shape ${actualWidth}x$actualHeight"
        }
    }

    fun requireMatchingOutputShape(outputShape: IntArray) {
        // The output shape is normalized first, so [1,32,8400] is checked as [32,8400] against
        // YOLO11, and [1,300,6] as [300,6] against YOLO26_E2E.
        val normalizedShape = normalizedOutputShape(outputShape)
        val expected = when (architecture) {
            DetectionModelArchitecture.YOLO11 -> "[$YOLO11_OUTPUT_CHANNELS,N]"
            DetectionModelArchitecture.YOLO26_E2E -> "[N,$YOLO26_E2E_ROW_WIDTH]"
        }
        val matches = when (architecture) {
            DetectionModelArchitecture.YOLO11 ->
                normalizedShape.size == 2 &&
                    normalizedShape[0] == YOLO11_OUTPUT_CHANNELS &&
                    normalizedShape[1] > 0

            DetectionModelArchitecture.YOLO26_E2E ->
                normalizedShape.size == 2 &&
                    normalizedShape[0] > 0 &&
                    normalizedShape[1] == YOLO26_E2E_ROW_WIDTH
        }
        check(matches) {
            "Declared model_spec architecture ${architecture.name} expects output $expected but runtime tensor shape is ${outputShape.contentToString()}"
        }
    }

    companion object {
        const val PREPROCESS_LETTERBOX = "letterbox"
        const val CARD_CLASS_COUNT = 28
        /**
         * With 28 classes this is 32: four values plus one per card class, which must match the
         * first output dimension for YOLO11.
         */
        const val YOLO11_OUTPUT_CHANNELS = 4 + CARD_CLASS_COUNT
        const val YOLO26_E2E_ROW_WIDTH = 6

        fun bundledYolo11RectangularDefault(): DetectionModelSpec {
            return DetectionModelSpec(
                architecture = DetectionModelArchitecture.YOLO11,
                inputWidth = 1280,
                inputHeight = 640,
                preprocess = PREPROCESS_LETTERBOX
            )
        }

        // Keeps positive dimensions and drops a leading batch dimension of 1.
        private fun normalizedOutputShape(outputShape: IntArray): List<Int> {
            // Non-positive entries are dropped before the batch check; a two-element shape such as
            // [1,6] is kept whole, since only shapes longer than two lose their leading 1.
            val positiveDims = outputShape.filter { it > 0 }
            return if (positiveDims.size > 2 && positiveDims.first() == 1) {
                positiveDims.drop(1)
            } else {
                positiveDims
            }
        }
    }
}
