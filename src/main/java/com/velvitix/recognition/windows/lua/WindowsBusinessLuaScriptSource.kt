/*
 * Supplies a business Lua script snapshot through one method, which may return null.
 */
package com.velvitix.recognition.windows.lua

fun interface WindowsBusinessLuaScriptSource {
    fun loadScript(): WindowsBusinessLuaScriptSnapshot?
}
