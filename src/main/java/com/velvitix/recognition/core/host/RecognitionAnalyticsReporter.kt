/*
 * Host sink for named analytics events with a map of nullable property values.
 */
package com.velvitix.recognition.core.host

interface RecognitionAnalyticsReporter {
    fun report(eventName: String, properties: Map<String, Any?>)
}
