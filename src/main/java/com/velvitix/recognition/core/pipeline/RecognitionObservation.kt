/*
 * Bundles one recognition result: recognized cards, image size and metadata, plus a display
 * payload defaulting to null and event maps defaulting to empty.
 */
package com.velvitix.recognition.core.pipeline

import com.velvitix.recognition.core.inference.RecognizedCardModel
import com.velvitix.recognition.core.lua.RecognitionObservationMetadata
import com.velvitix.recognition.core.postprocess.DisplayPayload

data class RecognitionObservation(
  val recognizedCards: List<RecognizedCardModel>,
  val imageWidth: Int,
  val imageHeight: Int,
  val metadata: RecognitionObservationMetadata,
  val displayPayload: DisplayPayload? = null,
  val events: List<Map<String, Any?>> = emptyList(),
)
