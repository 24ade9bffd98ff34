/*
 * Bundles one model-input sample: the source and model-input frames, frame index, route, plan and
 * coordinate labels, raw and mapped cards, and an optional failure reason.
 */
package com.velvitix.recognition.windows.pipeline

import com.velvitix.recognition.core.inference.ModelRouteKey
import com.velvitix.recognition.core.inference.RecognizedCardModel
import com.velvitix.recognition.windows.frame.FrameImage

data class WindowsModelInputSampleCapture(
    val sourceFrame: FrameImage,
    val modelInputFrame: FrameImage,
    val frameIndex: Long,
    val routeKey: ModelRouteKey,
    val planType: String,
    val coordinateSpace: String,
    val rawCards: List<RecognizedCardModel>,
    val mappedCards: List<RecognizedCardModel>,
    val failureReason: String?,
)
