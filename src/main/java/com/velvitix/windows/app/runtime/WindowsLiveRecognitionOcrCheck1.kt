package com.velvitix.windows.app.runtime

import com.velvitix.recognition.windows.lua.WindowsLuaNativeApi

/**
 * Queried on every call, not cached, so the result may change between calls.
 */
internal fun ocrAvailabilityCheck1(luaApi: WindowsLuaNativeApi): () -> Boolean = { luaApi.isOcrAvailable() }
