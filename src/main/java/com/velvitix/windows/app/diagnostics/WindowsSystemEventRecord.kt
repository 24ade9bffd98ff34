/*
 * Holds one system event: its numeric id, provider, millisecond timestamp, a record id that may be
 * null, and its data as both a name-to-value map and an ordered value list.
 */
package com.velvitix.windows.app.diagnostics

data class WindowsSystemEventRecord(
    val eventId: Int,
    val provider: String,
    val timestampMs: Long,
    val recordId: Long?,
    val namedData: Map<String, String>,
    val values: List<String>
)
