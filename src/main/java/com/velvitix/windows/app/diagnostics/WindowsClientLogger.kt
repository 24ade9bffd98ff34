/*
 * Routes recognition diagnostics and ad-hoc log events to a local file reporter and an SLS
 * transport. Each event must first pass WindowsLogPolicy.shouldRecord. Its properties are then
 * merged with the current context and sanitized. Only events at or above minimumLocalLevel reach
 * the local reporter, while the transport receives every recorded event. close shuts the transport
 * down before the local reporter.
 */
package com.velvitix.windows.app.diagnostics

import com.velvitix.recognition.core.diagnostics.RecognitionDiagnosticsEvent

internal class WindowsClientLogger(
    private val localReporter: WindowsDiagnosticsFileReporter,
    private val slsTransport: WindowsSlsLogTransport,
    private val minimumLocalLevel: WindowsLogLevel,
    private val contextProvider: () -> Map<String, Any?> = { emptyMap() },
    private val clockMs: () -> Long = System::currentTimeMillis,
) : AutoCloseable {
    // Unlike uploadRecognition, this method also writes to the local file when the level passes
    // the threshold.
    fun reportRecognition(event: RecognitionDiagnosticsEvent) {
        val logEvent = toLogEvent(event) ?: return
        if (logEvent.level >= minimumLocalLevel) localReporter.report(logEvent)
        slsTransport.report(logEvent)
    }

    // Sends to the transport only and never writes locally, whatever the event's level.
    fun uploadRecognition(event: RecognitionDiagnosticsEvent) {
        toLogEvent(event)?.let(slsTransport::report)
    }

    fun log(
        level: WindowsLogLevel,
        name: String,
        category: String,
        properties: Map<String, Any?> = emptyMap(),
        throwable: Throwable? = null,
        timestampMs: Long = clockMs(),
    ) {
        if (!WindowsLogPolicy.shouldRecord(name = name, properties = properties)) return
        val event = WindowsLogEvent(
            timestampMs = timestampMs,
            level = level,
            name = name,
            category = category,
            properties = WindowsLogFieldPolicy.sanitize(contextProvider() + properties),
            exceptionType = throwable?.javaClass?.simpleName,
            exceptionMessage = WindowsLogFieldPolicy.sanitizeThrowableMessage(throwable?.message),
            stackTrace = throwable?.stackTraceToString()?.let { WindowsLogFieldPolicy.sanitizeThrowableMessage(it) },
        )
        if (level >= minimumLocalLevel) localReporter.report(event)
        slsTransport.report(event)
    }

    override fun close() {
        slsTransport.close()
        localReporter.close()
    }

    private fun toLogEvent(event: RecognitionDiagnosticsEvent): WindowsLogEvent? =
        if (WindowsLogPolicy.shouldRecord(event.name, event.properties)) {
            WindowsLogEvent(
                timestampMs = event.timestampMs,
                level = WindowsLogPolicy.recognitionLevel(event.name, event.properties),
                name = event.name,
                category = "recognition",
                properties = WindowsLogFieldPolicy.sanitize(contextProvider() + event.properties),
            )
        } else {
            null
        }
}
