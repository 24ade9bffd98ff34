/*
 * Starts live recognition from a request and returns its result.
 */
package com.velvitix.windows.app.runtime

interface WindowsLiveRecognitionStartPort {
    fun start(request: WindowsLiveRecognitionStartRequest): WindowsLiveRecognitionStartResult
}
