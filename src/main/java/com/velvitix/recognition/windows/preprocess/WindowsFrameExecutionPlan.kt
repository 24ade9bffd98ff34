/*
 * Records which of four outcomes preprocessing chose for one frame, and carries what later stages
 * read from it: the preprocess frame, diagnostics, observation metadata and per-area
 * acknowledgements. Packed and FullFrame hold an image plus a non-null route key, while
 * NoActiveRegion and Dropped fix the route key to null and the acknowledgements to empty.
 */
package com.velvitix.recognition.windows.preprocess

import com.velvitix.recognition.core.inference.ModelRouteKey
import com.velvitix.recognition.core.lua.RecognitionObservationMetadata
import com.velvitix.recognition.core.preprocess.PackedGeometryManifest
import com.velvitix.recognition.core.preprocess.PreprocessFrame
import com.velvitix.recognition.core.preprocess.SpecialAreaObservationAck
import com.velvitix.recognition.windows.frame.FrameImage

sealed class WindowsFrameExecutionPlan {
  abstract val preprocess: PreprocessFrame
  /**
   * Null means no model route: NoActiveRegion and Dropped fix it to null, while Packed and
   * FullFrame narrow it to non-null.
   */
  abstract val routeKey: ModelRouteKey?
  abstract val diagnostics: Map<String, Any?>
  abstract val metadata: RecognitionObservationMetadata
  abstract val specialAreaAcks: Map<String, SpecialAreaObservationAck>
  open val postprocessFrame: FrameImage? = null
  /**
   * Defaults to an empty array; only Packed and FullFrame let the caller supply areas.
   */
  open val specialCardSearchAreas: IntArray = IntArray(0)

  /**
   * Returns the metadata property unchanged.
   */
  fun observationMetadata(): RecognitionObservationMetadata = metadata

  /**
   * Metadata defaults to noAreas tagged "no_active", but callers may pass their own.
   */
  data class NoActiveRegion(
    override val preprocess: PreprocessFrame,
    override val diagnostics: Map<String, Any?>,
    override val metadata: RecognitionObservationMetadata =
      RecognitionObservationMetadata.noAreas("no_active"),
    override val postprocessFrame: FrameImage? = null,
  ) : WindowsFrameExecutionPlan() {
    override val routeKey: ModelRouteKey? = null
    override val specialAreaAcks: Map<String, SpecialAreaObservationAck> = emptyMap()
  }

  /**
   * Unlike NoActiveRegion, metadata here cannot be overridden: it is always noAreas tagged
   * "dropped".
   */
  data class Dropped(
    override val preprocess: PreprocessFrame,
    val reason: String,
    override val diagnostics: Map<String, Any?>,
    override val postprocessFrame: FrameImage? = null,
  ) : WindowsFrameExecutionPlan() {
    override val routeKey: ModelRouteKey? = null
    override val metadata: RecognitionObservationMetadata =
      RecognitionObservationMetadata.noAreas("dropped")
    override val specialAreaAcks: Map<String, SpecialAreaObservationAck> = emptyMap()
  }

  data class Packed(
    override val preprocess: PreprocessFrame,
    override val routeKey: ModelRouteKey,
    val frame: FrameImage,
    val manifest: PackedGeometryManifest,
    override val diagnostics: Map<String, Any?>,
    override val metadata: RecognitionObservationMetadata,
    override val specialAreaAcks: Map<String, SpecialAreaObservationAck> = emptyMap(),
    override val postprocessFrame: FrameImage? = null,
    override val specialCardSearchAreas: IntArray = IntArray(0),
  ) : WindowsFrameExecutionPlan()

  /**
   * postprocessFrame defaults to the frame argument itself, so a full-frame plan has an image for
   * postprocessing unless null is passed.
   */
  data class FullFrame(
    override val preprocess: PreprocessFrame,
    val frame: FrameImage,
    val reason: String,
    override val diagnostics: Map<String, Any?>,
    override val metadata: RecognitionObservationMetadata,
    override val specialAreaAcks: Map<String, SpecialAreaObservationAck> = emptyMap(),
    override val postprocessFrame: FrameImage? = frame,
    override val specialCardSearchAreas: IntArray = IntArray(0),
  ) : WindowsFrameExecutionPlan() {
    /**
     * Always FULL_FALLBACK; callers cannot choose a route for this case.
     */
    override val routeKey: ModelRouteKey = ModelRouteKey.FULL_FALLBACK
  }
}
