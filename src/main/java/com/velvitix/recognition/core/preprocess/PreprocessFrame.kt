/*
 * Holds one frame's preprocessing result: its size, index, timestamp and regions, plus counters,
 * negative UI ring matches, diagnostics and scan time that default to zero or empty.
 */
package com.velvitix.recognition.core.preprocess

data class PreprocessFrame(
  val frameWidth: Int,
  val frameHeight: Int,
  val frameIndex: Long,
  val timestampMs: Long,
  val regions: List<PreprocessRegion>,
  val samplePointCount: Int = 0,
  val sampleCols: Int = 0,
  val rawRegionCount: Int = 0,
  val stableRegionCount: Int = 0,
  val evidencePointCountTotal: Int = 0,
  val evidenceMaxPointCount: Int = 0,
  val negativeUiRingMatches: List<NegativeUiRingMatch> = emptyList(),
  val negativeUiRingDiagnostics: List<NegativeUiRingScanDiagnostic> = emptyList(),
  val negativeUiRingScanMs: Double = 0.0
)
