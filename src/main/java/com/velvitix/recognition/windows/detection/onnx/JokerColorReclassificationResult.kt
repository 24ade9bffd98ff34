/*
 * Pairs the cards after joker color reclassification with the stats of that pass.
 */
package com.velvitix.recognition.windows.detection.onnx

import com.velvitix.recognition.core.inference.RecognizedCardModel

data class JokerColorReclassificationResult(
    val cards: List<RecognizedCardModel>,
    val stats: JokerColorReclassificationStats,
)
