/*
 * Carries a fetch outcome; the status is required, while payload, message, HTTP code and business
 * code default to null.
 */
package com.velvitix.recognition.core.lua

data class BusinessLuaScriptFetchResult(
    val status: BusinessLuaScriptFetchStatus,
    val payload: BusinessLuaScriptPayload? = null,
    val message: String? = null,
    val httpCode: Int? = null,
    val businessCode: Int? = null
)
