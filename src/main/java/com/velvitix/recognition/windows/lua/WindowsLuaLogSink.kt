/*
 * Receives Lua log lines tagged with a timestamp, level and source.
 */
package com.velvitix.recognition.windows.lua

interface WindowsLuaLogSink {
    fun appendLuaLog(
        timestampMs: Long,
        level: String,
        source: String,
        message: String
    )
}
