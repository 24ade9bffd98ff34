package com.velvitix.windows.app.runtime

/**
 * Default expected hand count resolver: it knows no count for any start request, so Lua gets nil.
 */
internal val WindowsLiveRecognitionNoOpRequestHandler: suspend (
    WindowsLiveRecognitionStartRequest,
) -> Int? = { null }
