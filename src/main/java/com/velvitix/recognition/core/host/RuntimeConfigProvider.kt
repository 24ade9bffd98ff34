/*
 * Contract through which the host supplies the current RecognitionRuntimeConfig on each request.
 */
package com.velvitix.recognition.core.host

interface RuntimeConfigProvider {
    fun currentRuntimeConfig(): RecognitionRuntimeConfig
}
