/*
 * A capture sink that discards its argument and always returns null.
 */
package com.velvitix.recognition.windows.pipeline

internal object WindowsSampleCaptureIgnorer : (WindowsModelInputSampleCapture) -> Nothing? {
    override fun invoke(capture: WindowsModelInputSampleCapture): Nothing? = null
}
