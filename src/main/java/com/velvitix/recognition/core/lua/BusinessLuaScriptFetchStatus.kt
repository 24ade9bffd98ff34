/*
 * Names the three outcomes a script fetch result can report.
 */
package com.velvitix.recognition.core.lua

enum class BusinessLuaScriptFetchStatus {
    UPDATED,
    NO_CHANGE,
    FAILED
}
