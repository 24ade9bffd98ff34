/*
 * Carries a prepared bundle's source string, plus a strategy id, strategy version and fallback
 * reason that each default to null when not given.
 */
package com.velvitix.windows.app.host

data class WindowsLuaBundlePrepareResult(
    val source: String,
    val strategyId: String? = null,
    val strategyVersion: String? = null,
    val fallbackReason: String? = null
)
