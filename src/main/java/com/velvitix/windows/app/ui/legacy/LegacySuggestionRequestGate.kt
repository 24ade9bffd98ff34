/*
 * Issues increasing request ids, and only the newest id passes isLatest, so older replies can be
 * ignored.
 */
package com.velvitix.windows.app.ui.legacy

internal class LegacySuggestionRequestGate {
    private var generation = 0L

    fun next(): Long {
        generation += 1
        return generation
    }

    fun isLatest(requestId: Long): Boolean = requestId == generation
}
