/*
 * Adapts a DetectorRuntime to a no-argument function, so invoking it closes that runtime.
 */
package com.velvitix.recognition.windows.pipeline

import com.velvitix.recognition.windows.detection.DetectorRuntime

internal class DetectorRuntimeCloser(
    private val detectorRuntime: DetectorRuntime,
) : () -> Unit {
    override fun invoke() {
        detectorRuntime.close()
    }
}
