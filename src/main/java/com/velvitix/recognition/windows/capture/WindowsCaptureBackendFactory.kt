/*
 * Selects a screen-capture backend from the system profile and a native capability probe,
 * reporting each decision to an event sink. create() rejects systems without legacy capture
 * support. It returns GDI directly when WGC interop cannot be attempted; otherwise it builds the
 * modern backend and probes it. A true probe wraps the modern backend with the legacy provider for
 * fallback, while a false or throwing probe closes it and returns GDI. The helpers below classify
 * capture errors, flatten throwables into event properties, and swallow failures from close, stop
 * and event reporting.
 */
package com.velvitix.recognition.windows.capture

/**
 * Chooses a backend and keeps the choice testable.
 *
 * WGC (with GDI fallback) is used only when the system profile allows it and
 * the native probe reports support; otherwise GDI is returned directly.
 */
class WindowsCaptureBackendFactory
    /**
     * Every dependency is a provider function so tests can substitute profiles and backends; the
     * defaults use the real probe, the real backends and a sink that ignores events.
     */
    internal constructor(
        private val profileProvider: () -> WindowsSystemProfile = WindowsSystemProfileProbe::detect,
        private val modernBackendProvider: () -> WindowsNativeGraphicsCaptureBackend = {
            WindowsNativeGraphicsCaptureBackend()
        },
        private val legacyBackendProvider: () -> WindowsGraphicsCaptureBackend = {
            WindowsLegacyGdiCaptureBackend()
        },
        private val eventSink: (String, Map<String, Any?>) -> Unit = { _, _ -> },
    ) {
        fun create(): WindowsGraphicsCaptureBackend {
            val profile = profileProvider()
            // Failing the legacy check yields no backend at all, only an UNSUPPORTED_OS exception.
            if (!profile.supportsLegacyCapture) {
                throw WindowsCaptureException(
                    WindowsCaptureErrorCode.UNSUPPORTED_OS,
                    "Windows 7 SP1 64-bit or newer is required",
                )
            }
            // On this path the modern backend is never constructed, and the event carries OS
            // version and architecture to explain the rejection.
            if (!profile.canAttemptWgcInterop) {
                eventSink.safelyReport(
                    "windows_capture_backend_selected",
                    mapOf(
                        "backend" to WindowsCaptureBackendKind.GDI.wireValue,
                        "reason" to "wgc_system_requirement_not_met",
                        "os_major" to profile.major,
                        "os_minor" to profile.minor,
                        "os_build" to profile.build,
                        "architecture" to profile.architecture.name.lowercase(),
                    ),
                )
                return legacyBackendProvider()
            }

            val modern = modernBackendProvider()
            // runCatching, onSuccess and onFailure are inline, so each return inside their lambdas
            // returns from create() itself; an exception thrown by isSupported lands in onFailure.
            runCatching { modern.isSupported() }.onSuccess { modernSupported ->
                if (!modernSupported) {
                    // The unused modern backend is closed before GDI is chosen, and any close
                    // failure is discarded.
                    modern.closeQuietly()
                    eventSink.safelyReport(
                        "windows_capture_backend_selected",
                        mapOf(
                            "backend" to WindowsCaptureBackendKind.GDI.wireValue,
                            "reason" to "wgc_capability_unavailable",
                        ),
                    )
                    return legacyBackendProvider()
                }
                eventSink.safelyReport(
                    "windows_capture_backend_selected",
                    mapOf(
                        "backend" to WindowsCaptureBackendKind.WGC.wireValue,
                        "reason" to "capability_available",
                    ),
                )
                // The wrapper gets the legacy provider rather than an instance, so a GDI backend
                // is built only if the wrapper calls it.
                return WindowsFallbackGraphicsCaptureBackend(
                    modern = modern,
                    legacyProvider = legacyBackendProvider,
                    eventSink = eventSink,
                )
            }.onFailure { error ->
                modern.closeQuietly()
                // A probe failure produces two events: this one with the error details, then the
                // selection event.
                eventSink.safelyReport(
                    "windows_capture_backend_probe_failed",
                    errorProperties(error),
                )
                // GDI is built before reporting, so if its provider throws, the exception leaves
                // create() without a selection event.
                val legacy = legacyBackendProvider()
                eventSink.safelyReport(
                    "windows_capture_backend_selected",
                    mapOf(
                        "backend" to WindowsCaptureBackendKind.GDI.wireValue,
                        "reason" to "wgc_probe_failed",
                    ),
                )
                return legacy
            }
            // One of the two branches above always returns, so this line only gives the function a
            // value for the compiler.
            error("unreachable")
        }
    }

/** Whether a WGC start failure may fall back to GDI. */
internal fun WindowsCaptureException.canFallbackToGdiAtStart(): Boolean =
    code in setOf(
        WindowsCaptureErrorCode.CAPTURE_BACKEND_UNAVAILABLE,
        WindowsCaptureErrorCode.WINDOW_NOT_CAPTURABLE,
        WindowsCaptureErrorCode.WGC_UNSUPPORTED,
        WindowsCaptureErrorCode.NATIVE_LIBRARY_MISSING,
        WindowsCaptureErrorCode.CAPTURE_START_FAILED,
    )

/** Whether a WGC failure may be retried. */
internal fun WindowsCaptureException.canRetryWgc(): Boolean =
    code in setOf(
        WindowsCaptureErrorCode.CAPTURE_START_FAILED,
        WindowsCaptureErrorCode.CAPTURE_DEVICE_LOST,
        WindowsCaptureErrorCode.FRAME_TIMEOUT,
    )

/** The message, or the class name when there is none, cut to 500 characters. */
internal fun WindowsCaptureException.safeMessage(): String =
    (message ?: javaClass.simpleName).take(500)

/**
 * Builds flat event properties from any throwable; error_code is null unless the error is a
 * WindowsCaptureException.
 */
internal fun errorProperties(error: Throwable): Map<String, Any?> {
    val captureCode = (error as? WindowsCaptureException)?.code?.name
    return mapOf(
        "error_type" to error.javaClass.simpleName,
        "error_code" to captureCode,
        "error_message" to (error.message ?: error.javaClass.simpleName).take(500),
    ) + error.nativeDiagnosticProperties()
}

/**
 * Extracts the stage, hresult and reason fields from the first message in the
 * cause chain that contains any of them.
 */
internal fun Throwable.nativeDiagnosticProperties(): Map<String, Any> {
    // Walks this throwable and its causes in order and keeps the first message mentioning a
    // marker. For example, "init failed stage=device hresult=0x1" gives native_stage=device and
    // native_hresult=0x1.
    val diagnostics = generateSequence(this) { it.cause }
        .mapNotNull(Throwable::message)
        .firstOrNull {
            "stage=" in it || "hresult=" in it || "reason=" in it
        } ?: return emptyMap()
    // When a key repeats, associate keeps the last value; each value is cut to 100 characters.
    val fields = NATIVE_DIAGNOSTIC_FIELD.findAll(diagnostics)
        .associate { match -> match.groupValues[1] to match.groupValues[2].take(100) }

    return buildMap {
        fields["stage"]?.let { put("native_stage", it) }
        fields["hresult"]?.let { put("native_hresult", it) }
        fields["reason"]?.let { put("native_reason", it) }
    }
}

/**
 * A key must start the text or follow whitespace, and its value runs to the next whitespace. A
 * message chosen only because of text like "substage=x" therefore yields an empty map.
 */
private val NATIVE_DIAGNOSTIC_FIELD =
    Regex("(?:^|\\s)(stage|hresult|reason)=([^\\s]+)")

/**
 * Discards any close failure so cleanup on a fallback path cannot replace the outcome being
 * returned.
 */
internal fun WindowsGraphicsCaptureBackend.closeQuietly() {
    runCatching { close() }
}

internal fun WindowsGraphicsCaptureBackend.stopQuietly() {
    runCatching { stop() }
}

/**
 * A throwing event sink cannot interrupt backend selection or error handling.
 */
internal fun ((String, Map<String, Any?>) -> Unit).safelyReport(
    name: String,
    properties: Map<String, Any?>,
) {
    runCatching { invoke(name, properties) }
}
