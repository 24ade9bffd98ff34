/*
 * Adapts a WindowsFramePreprocessCoordinator into a no-argument function; each invocation calls
 * its close method.
 */
package com.velvitix.recognition.windows.pipeline

import com.velvitix.recognition.windows.preprocess.WindowsFramePreprocessCoordinator

internal class FramePreprocessCoordinatorCloser(
    private val framePreprocessCoordinator: WindowsFramePreprocessCoordinator,
) : () -> Unit {
    override fun invoke() {
        framePreprocessCoordinator.close()
    }
}
