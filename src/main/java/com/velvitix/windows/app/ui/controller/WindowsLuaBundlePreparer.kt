package com.velvitix.windows.app.ui.controller

import com.velvitix.windows.app.bootstrap.WindowsAppBootstrap
import com.velvitix.windows.app.runtime.WindowsLiveRecognitionStartRequest

internal class WindowsLuaBundlePreparer(
    private val bootstrap: WindowsAppBootstrap,
) {
    // Adapts the bootstrap call to a Unit-returning suspend function.
    suspend operator fun invoke(request: WindowsLiveRecognitionStartRequest) {
        // Nothing is returned; callers only wait for this to finish, and the bootstrap decides
        // whether work is needed.
        bootstrap.prepareLuaBundleIfNeeded(request)
    }
}
