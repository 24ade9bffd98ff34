package com.velvitix.windows.app.runtime

import com.velvitix.recognition.windows.lua.WindowsLuaNativeApi

/**
 * Same query as luaInputOcrAvailabilityCheck; each invocation asks luaApi anew.
 */
internal fun postprocessOcrAvailabilityCheck(luaApi: WindowsLuaNativeApi): () -> Boolean = { luaApi.isOcrAvailable() }
