/*
 * Host contract supplying the business and preprocess Lua snapshots through suspend calls, either
 * of which may return null.
 */
package com.velvitix.recognition.core.host

import com.velvitix.recognition.core.lua.BusinessLuaSnapshot
import com.velvitix.recognition.core.lua.PreprocessLuaSnapshot

interface LuaScriptSource {
    suspend fun businessLuaSnapshot(): BusinessLuaSnapshot?
    suspend fun preprocessLuaSnapshot(): PreprocessLuaSnapshot?
}
