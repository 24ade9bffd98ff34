/*
 * Returns a lambda that re-queries luaApi.isOcrAvailable() on every call.
 */
package com.velvitix.windows.app.runtime

import com.velvitix.recognition.windows.lua.WindowsLuaNativeApi

internal fun luaInputOcrAvailabilityCheck(luaApi: WindowsLuaNativeApi): () -> Boolean = { luaApi.isOcrAvailable() }
