/*
 * Lists the capturable windows reported by a capture backend and can attach an encoded thumbnail
 * to each one by running a short capture session per window. Each use of a backend takes a fresh
 * instance from a factory and closes it afterwards. Listing errors are rethrown as list
 * exceptions. A failed preview is logged as a diagnostic and returns the window without a
 * thumbnail. Previews for a whole list run on an IO dispatcher capped at maxConcurrentPreviews. A
 * single-window preview lists the windows again and then uses its own backend factory.
 */
package com.velvitix.windows.app.runtime

import com.velvitix.recognition.windows.capture.WindowsCaptureBackendFactory
import com.velvitix.recognition.windows.capture.WindowsCaptureErrorCode
import com.velvitix.recognition.windows.capture.WindowsCaptureException
import com.velvitix.recognition.windows.capture.WindowsCaptureFrame
import com.velvitix.recognition.windows.capture.WindowsCaptureWindowInfo
import com.velvitix.recognition.windows.capture.WindowsGraphicsCaptureBackend
import com.velvitix.recognition.windows.capture.WindowsLegacyGdiCaptureBackend
import com.velvitix.recognition.windows.capture.WindowsSystemProfileProbe
import com.velvitix.windows.app.diagnostics.WindowsAppLog
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking

class WindowsCaptureWindowRepository(
    // 列表与列表缩略图使用的后端工厂，旧版 GDI 后端由此工厂按需创建。
    private val backendFactory: () -> WindowsGraphicsCaptureBackend = WindowsCaptureBackendFactory(
        legacyBackendProvider = { WindowsLegacyGdiCaptureBackend(false) },
    )::create,
    // 单个选中窗口的预览使用默认配置的后端工厂。
    private val selectedPreviewBackendFactory: () -> WindowsGraphicsCaptureBackend =
        WindowsCaptureBackendFactory()::create,
    private val previewTimeoutMs: Long = 2_000L,
    // 同时加载预览的最大数量。
    private val maxConcurrentPreviews: Int = 2,
    private val thumbnailEncoder: (WindowsCaptureFrame) -> WindowsCaptureWindowThumbnail? =
        WindowsCaptureThumbnailEncoder::encode,
    private val diagnostics: (String, Map<String, Any?>) -> Unit = { name, properties ->
        WindowsAppLog.warn(name, "capture", properties)
    },
    private val clockMs: () -> Long = System::currentTimeMillis,
    private val osBuildProvider: () -> Int? = {
        runCatching { WindowsSystemProfileProbe.detect().build }.getOrNull()
    },
) : WindowsCaptureWindowPreviewListPort {
    // Caps how many preview loads run at once. With the default of 2 and ten windows, at most two
    // preview backends are capturing at the same time.
    private val previewDispatcher = Dispatchers.IO.limitedParallelism(maxConcurrentPreviews)

    init {
        // Each of the three frame waits in loadPreview gets this timeout. With the default, frame
        // waiting is given up to 3 × 2,000 ms per window.
        require(previewTimeoutMs > 0L) { "preview timeout must be positive" }
        require(maxConcurrentPreviews > 0) { "preview concurrency must be positive" }
    }

    // A backend is opened and closed for this call alone. Only windows marked capturable become
    // options.
    override fun listCaptureWindows(): List<WindowsCaptureWindowOption> = withBackend { backend ->
        backend.listWindows()
            .filter { it.capturable }
            .map(::toOption)
    }

    override fun listCaptureWindowsWithPreviews(): List<WindowsCaptureWindowOption> {
        val windows = listCaptureWindows()
        // 每个窗口的预览在受限并发的调度器上加载，结果保持原列表顺序。
        return runBlocking {
            windows.map { window ->
                async(previewDispatcher) {
                    loadPreview(window)
                }
            }.awaitAll()
        }
    }

    override fun loadCaptureWindowPreview(windowId: String): WindowsCaptureWindowOption? {
        // Null means the id is not among the current capturable windows. Listing errors still
        // propagate as WindowsCaptureWindowListException.
        val window = listCaptureWindows().firstOrNull { it.id == windowId } ?: return null
        return loadPreview(window, selectedPreviewBackendFactory)
    }

    // The backend stays null until the factory returns, so finally closes only a backend that was
    // actually created. Exceptions other than WindowsCaptureException pass through unchanged.
    private inline fun <T> withBackend(action: (WindowsGraphicsCaptureBackend) -> T): T {
        var backend: WindowsGraphicsCaptureBackend? = null
        return try {
            backend = backendFactory()
            action(backend)
        } catch (error: WindowsCaptureException) {
            // Only the two OS-related codes keep their meaning. Every other capture code becomes
            // CAPTURE_UNAVAILABLE, and the original error is kept as the cause.
            val code = when (error.code) {
                WindowsCaptureErrorCode.UNSUPPORTED_OS -> WindowsCaptureWindowListErrorCode.UNSUPPORTED_OS
                WindowsCaptureErrorCode.OS_VERSION_UNAVAILABLE -> WindowsCaptureWindowListErrorCode.OS_VERSION_UNAVAILABLE
                else -> WindowsCaptureWindowListErrorCode.CAPTURE_UNAVAILABLE
            }
            throw WindowsCaptureWindowListException(code, error)
        } finally {
            backend?.close()
        }
    }

    private fun loadPreview(
        window: WindowsCaptureWindowOption,
        preferDiagnosticBackend: () -> WindowsGraphicsCaptureBackend = backendFactory,
    ): WindowsCaptureWindowOption {
        val startedAtMs = clockMs()
        var backend: WindowsGraphicsCaptureBackend? = null
        return try {
            backend = preferDiagnosticBackend()
            backend.start(window.id)
            // Stops at the first non-null frame. For example, null then a frame means two calls,
            // while three nulls in a row end in FRAME_TIMEOUT.
            val frame = (1..FRAME_WAIT_ATTEMPT_LIMIT).firstNotNullOfOrNull { backend.nextFrame(previewTimeoutMs) }
                ?: throw WindowsCaptureException(
                    WindowsCaptureErrorCode.FRAME_TIMEOUT,
                    "preview capture returned no frame",
                )
            // use closes the frame even when encoding throws or returns null. A null result
            // becomes an IllegalStateException, which the catch below handles.
            val thumbnail = frame.use {
                thumbnailEncoder(it)
                    ?: throw IllegalStateException("preview thumbnail encoding failed")
            }
            window.copy(thumbnail = thumbnail)
        } catch (error: RuntimeException) {
            // Walks the whole cause chain, so a capture exception wrapped inside another error
            // still supplies the error code.
            val causes = generateSequence<Throwable>(error) { it.cause }.toList()
            val captureError = causes.filterIsInstance<WindowsCaptureException>().firstOrNull()
            // Prefers the first message in the chain that carries native key=value fields and
            // otherwise falls back to the top-level message.
            val diagnosticMessage = causes.mapNotNull { it.message }.firstOrNull {
                it.contains("stage=") || it.contains("hresult=") || it.contains("reason=")
            } ?: error.message.orEmpty()
            // For example, "open failed stage=init reason=busy" yields stage to init and reason to
            // busy. Each value is cut to 100 characters, and a repeated key keeps its last match.
            val nativeFields = NATIVE_DIAGNOSTIC_FIELD.findAll(diagnosticMessage).associate {
                it.groupValues[1] to it.groupValues[2].take(100)
            }
            // status is read defensively, so a failing status call cannot replace the original
            // error.
            val status = runCatching { backend?.status() }.getOrNull()
            // A failure inside diagnostics is swallowed, so the window is still returned.
            runCatching {
                diagnostics(
                    "windows_capture_preview_failed",
                    buildMap {
                        put("window_id", window.id)
                        put("error_type", error.javaClass.simpleName)
                        put("error_code", captureError?.code?.name)
                        put("error_message", (error.message ?: error.javaClass.simpleName).take(500))
                        put("backend", status?.backend?.name?.lowercase(Locale.ROOT))
                        put("strategy", status?.strategy)
                        // 帧超时按固定的三次等待记录，其他失败记为一次。
                        put(
                            "attempt_count",
                            if (captureError?.code == WindowsCaptureErrorCode.FRAME_TIMEOUT) FRAME_WAIT_ATTEMPT_LIMIT else 1,
                        )
                        put("preview_timeout_ms", previewTimeoutMs)
                        // Keeps the elapsed time at zero or above if the clock moves backwards.
                        put("elapsed_ms", (clockMs() - startedAtMs).coerceAtLeast(0L))
                        put("os_build", osBuildProvider())
                        nativeFields["stage"]?.let { put("native_stage", it) }
                        nativeFields["hresult"]?.let { put("native_hresult", it) }
                        nativeFields["reason"]?.let { put("native_reason", it) }
                    },
                )
            }
            // The window is returned without a thumbnail, so a failed preview leaves the list
            // entry in place.
            window
        } finally {
            // Errors from close are swallowed, so they cannot override the returned option.
            runCatching { backend?.close() }
        }
    }

    // Joins only the non-null parts into displayName. Title "Notes" with process "notes.exe" gives
    // "Notes - notes.exe", and a null title gives just "notes.exe".
    private fun toOption(
        info: WindowsCaptureWindowInfo,
        thumbnail: WindowsCaptureWindowThumbnail? = null,
    ): WindowsCaptureWindowOption = WindowsCaptureWindowOption(
        id = info.id,
        title = info.title,
        processName = info.processName,
        displayName = listOfNotNull(info.title, info.processName).joinToString(" - "),
        thumbnail = thumbnail,
        bounds = info.bounds.run { WindowsCaptureWindowBounds(left, top, width, height) },
    )

    private companion object {
        // The key must start the message or follow whitespace, so text such as "substage=1" does
        // not match.
        val NATIVE_DIAGNOSTIC_FIELD = Regex("(?:^|\\s)(stage|hresult|reason)=([^\\s]+)")

        const val FRAME_WAIT_ATTEMPT_LIMIT = 3
    }
}
