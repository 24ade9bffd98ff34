/*
 * Holds one detection pass's output: recognized cards, the frame's width and height, the route
 * that produced them, and per-stage timing.
 */
package com.velvitix.recognition.windows.detection

import com.velvitix.recognition.core.inference.ModelRouteKey
import com.velvitix.recognition.core.inference.RecognizedCardModel
import com.velvitix.recognition.core.inference.RouteProcessorTiming

data class DetectorRuntimeResult(
    val cards: List<RecognizedCardModel>,
    val imageWidth: Int,
    val imageHeight: Int,
    val routeKey: ModelRouteKey,
    val timing: RouteProcessorTiming,
)
