/*
 * Turns a FrameSource into a no-argument function that closes it on invocation.
 */
package com.velvitix.recognition.windows.pipeline

import com.velvitix.recognition.windows.frame.FrameSource

internal class FrameSourceCloser(
    private val frameSource: FrameSource,
) : () -> Unit {
    override fun invoke() {
        frameSource.close()
    }
}
