/*
 * Turns one recognition observation into a PostprocessResult that carries either its output or an
 * error.
 */
package com.velvitix.recognition.core.postprocess

import com.velvitix.recognition.core.pipeline.RecognitionObservation

interface RecognitionPostprocessor {
    fun process(observation: RecognitionObservation): PostprocessResult
}
