package com.velvitix.windows.app.runtime

/**
 * Accepts every start request; a null result means no error code.
 */
private val WindowsLiveRecognitionNoOpRequestHandler: suspend (
    WindowsLiveRecognitionStartRequest,
) -> WindowsLiveRecognitionErrorCode? = { null }
