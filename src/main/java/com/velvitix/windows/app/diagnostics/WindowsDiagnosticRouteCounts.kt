/*
 * Holds counts of routes, plans and fallbacks as three separate keyed maps.
 */
package com.velvitix.windows.app.diagnostics

data class WindowsDiagnosticRouteCounts(
    val routeCounts: Map<String, Int>,
    val planCounts: Map<String, Int>,
    val fallbackCounts: Map<String, Int>,
)
