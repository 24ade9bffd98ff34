/*
 * Supplies the Lua script text, or null when none is available.
 */
package com.velvitix.recognition.windows.preprocess

fun interface WindowsPreprocessLuaScriptSource {
    fun loadScript(): String?
}
