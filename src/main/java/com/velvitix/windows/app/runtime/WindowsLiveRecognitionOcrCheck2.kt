package com.velvitix.windows.app.runtime

import com.velvitix.recognition.windows.lua.WindowsLuaNativeApi

/**
 * Same query as ocrAvailabilityCheck1; each invocation asks luaApi anew.
 */
internal fun ocrAvailabilityCheck2(luaApi: WindowsLuaNativeApi): () -> Boolean = { luaApi.isOcrAvailable() }
