/*
 * Defines the functional interface that receives each finished analytics payload, a flat
 * string-to-string map.
 */
package com.velvitix.windows.app.analytics

fun interface WindowsAnalyticsPayloadSink {
    fun send(payload: Map<String, String>)
}
