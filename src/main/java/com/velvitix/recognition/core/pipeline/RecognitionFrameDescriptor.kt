/*
 * Holds a frame's index, millisecond timestamp and image width and height.
 */
package com.velvitix.recognition.core.pipeline

data class RecognitionFrameDescriptor(
  val frameIndex: Long,
  val timestampMs: Long,
  val imageWidth: Int,
  val imageHeight: Int,
)
