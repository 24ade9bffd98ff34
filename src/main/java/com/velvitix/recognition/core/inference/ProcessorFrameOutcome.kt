/*
 * Result of processing one frame: either recognized cards with image size and optional timing, or
 * a failure reason and message.
 */
package com.velvitix.recognition.core.inference

sealed class ProcessorFrameOutcome {
    data class Success(
        val recognizedCards: List<RecognizedCardModel>,
        val imageWidth: Int,
        val imageHeight: Int,
        val timing: RouteProcessorTiming? = null,
    ) : ProcessorFrameOutcome()

    data class Failure(
        val reason: String,
        val message: String?,
    ) : ProcessorFrameOutcome()
}
