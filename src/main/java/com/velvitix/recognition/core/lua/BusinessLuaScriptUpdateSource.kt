/*
 * Declares a suspending source that turns a fetch request into a fetch result.
 */
package com.velvitix.recognition.core.lua

interface BusinessLuaScriptUpdateSource {
    suspend fun fetchBusinessLuaScript(request: BusinessLuaScriptFetchRequest): BusinessLuaScriptFetchResult
}
