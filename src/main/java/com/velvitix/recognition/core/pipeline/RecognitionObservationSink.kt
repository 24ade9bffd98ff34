/*
 * A fun interface, so a lambda can receive each recognition observation passed to it.
 */
package com.velvitix.recognition.core.pipeline

fun interface RecognitionObservationSink {
  fun onObservation(observation: RecognitionObservation)
}
