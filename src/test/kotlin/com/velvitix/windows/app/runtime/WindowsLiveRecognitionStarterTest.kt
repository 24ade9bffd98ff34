/*
 * Runs WindowsLiveRecognitionStarter on a ScriptedCaptureBackend, the classpath Lua scripts and a
 * FakeDetectorRuntime with no detections, and collects its diagnostics events in a list. The first
 * test walks through the start refusals, a single running session, the offset preview, a game
 * reset and stop. The second checks that the capture loop ends on the third failed frame in a row,
 * and ends at once on a capture exception. The last starter built is stopped after each test, so a
 * loop left running by a failed assertion still ends.
 */
package com.velvitix.windows.app.runtime

import com.velvitix.recognition.core.diagnostics.RecognitionDiagnosticsEvent
import com.velvitix.recognition.core.host.RecognitionDiagnosticsReporter
import com.velvitix.recognition.core.inference.ModelRouteKey
import com.velvitix.recognition.windows.capture.WindowsCaptureBounds
import com.velvitix.recognition.windows.capture.WindowsCaptureErrorCode
import com.velvitix.recognition.windows.capture.WindowsCaptureException
import com.velvitix.recognition.windows.capture.WindowsCaptureFrame
import com.velvitix.recognition.windows.capture.WindowsCaptureWindowInfo
import com.velvitix.recognition.windows.capture.WindowsGraphicsCaptureBackend
import com.velvitix.recognition.windows.detection.DetectorModelDescriptor
import com.velvitix.recognition.windows.detection.FakeDetectorRuntime
import com.velvitix.recognition.windows.ocr.WindowsLuaOcrProcessor
import com.velvitix.recognition.windows.preprocess.WindowsRecognitionAreaProvider
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** A capture window that answers each frame request with the next scripted outcome, then plain frames. */
private class ScriptedCaptureBackend(vararg outcomes: () -> WindowsCaptureFrame?) : WindowsGraphicsCaptureBackend {
    /**
     * Each scripted outcome is taken once, under a lock on the deque.
     */
    private val script = ArrayDeque(outcomes.toList())
    /**
     * Volatile, so the test thread sees the flag that stop sets.
     */
    @Volatile var stopped = false

    /**
     * Only hwnd:1 is listed, with 64 by 96 bounds; any other id is not found.
     */
    override fun listWindows() = listOf(WindowsCaptureWindowInfo("hwnd:1", "Table", "game.exe", WindowsCaptureBounds(0, 0, 64, 96), true))
    override fun start(windowId: String) = Unit
    override fun stop() { stopped = true }
    override fun nextFrame(timeoutMs: Long): WindowsCaptureFrame? {
        // The 5 ms pause paces the capture loop.
        Thread.sleep(5)
        // A scripted outcome that returns null, or an empty script, yields a plain frame, so a
        // scripted null is never passed on.
        return synchronized(script) { script.removeFirstOrNull() }?.invoke() ?: frame()
    }

    companion object {
        /**
         * The buffer holds 256 * 96 = 24,576 bytes, all set to 40, sized from the third argument
         * and the height.
         */
        fun frame() = WindowsCaptureFrame(64, 96, 256, ByteArray(256 * 96) { 40 }, System.currentTimeMillis())
        val fails: () -> WindowsCaptureFrame? = { throw IllegalStateException("boom") }
    }
}

class WindowsLiveRecognitionStarterTest {
    /**
     * Copy-on-write because events may arrive from the capture loop while the test reads them.
     */
    private val events = CopyOnWriteArrayList<RecognitionDiagnosticsEvent>()
    private val reporter = object : RecognitionDiagnosticsReporter {
        override fun report(event: RecognitionDiagnosticsEvent) { events += event }
    }
    private var lastStarter: WindowsLiveRecognitionStarter? = null

    /**
     * accountCoordinatorProvider throws if called, so these starts must not need an account. The
     * Lua bundle step does nothing, and the full fallback route uses a local test model.
     */
    private fun starter(backend: ScriptedCaptureBackend) = WindowsLiveRecognitionStarter(
        businessScriptSource = WindowsClasspathLuaScriptSource(),
        preprocessScriptSource = WindowsClasspathPreprocessLuaScriptSource(),
        recognitionAreaProvider = WindowsRecognitionAreaProvider.EMPTY,
        accountCoordinatorProvider = { error("no account in this test") },
        recognitionDiagnosticsReporter = reporter,
        diagnosticEvidenceReporter = reporter,
        diagnosticRuntime = null,
        businessDataUploadRuntime = null,
        luaBusinessEventSink = { _, _ -> },
        prepareLuaBundle = {},
        captureBackendFactory = { backend },
        detectorRuntimeFactory = { FakeDetectorRuntime(emptyList()) },
        routeModels = { mapOf(ModelRouteKey.FULL_FALLBACK to DetectorModelDescriptor.localTestModel("test.onnx")) },
        luaOcrProcessor = WindowsLuaOcrProcessor.UNAVAILABLE,
    ).also { lastStarter = it }

    @AfterTest
    fun stop() {
        lastStarter?.stop()
    }

    private fun request(windowId: String?) = WindowsLiveRecognitionStartRequest(captureWindowId = windowId, gameName = "Game")

    /**
     * Polls the snapshot every 20 ms for up to 20 seconds, and fails with the last snapshot if the
     * condition never holds.
     */
    private fun awaitSnapshot(starter: WindowsLiveRecognitionStarter, condition: (WindowsLiveRecognitionSessionSnapshot) -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition(starter.snapshot())) {
            check(System.currentTimeMillis() < deadline) { "timed out at ${starter.snapshot()}" }
            Thread.sleep(20)
        }
    }

    @Test
    fun `a start needs a listed capture window, runs once at a time and reports its stop`() {
        val backend = ScriptedCaptureBackend()
        val starter = starter(backend)
        // A start with no window id is refused and leaves the session FAILED.
        val refused = starter.start(request(null))
        assertEquals(WindowsLiveRecognitionStartCode.FAILED to WindowsLiveRecognitionErrorCode.WINDOW_NOT_SELECTED, refused.code to refused.errorCode)
        assertEquals(WindowsLiveRecognitionSessionPhase.FAILED, starter.snapshot().phase)
        // hwnd:2 is not among the listed windows.
        assertEquals(WindowsLiveRecognitionErrorCode.WINDOW_NOT_FOUND, starter.start(request("hwnd:2")).errorCode)
        assertEquals(WindowsLiveRecognitionStopCode.NOT_RUNNING, starter.stop().code)

        assertEquals(WindowsLiveRecognitionStartCode.RUNNING, starter.start(request("hwnd:1")).code)
        // A second start while the loop runs is refused with ALREADY_RUNNING.
        assertEquals(WindowsLiveRecognitionStartCode.ALREADY_RUNNING, starter.start(request("hwnd:1")).code)
        // Waits until at least one frame is processed and a preview exists.
        awaitSnapshot(starter) { it.processedFrameCount > 0 && starter.captureOffsetPreview() != null }
        // The preview has the scripted frame's 64 by 96 size.
        assertEquals(64 to 96, starter.captureOffsetPreview()!!.thumbnail!!.run { sourceWidth to sourceHeight })
        assertTrue(starter.resetGame())

        val stopped = starter.stop()
        assertEquals(WindowsLiveRecognitionStopCode.STOPPED, stopped.code)
        assertEquals(WindowsLiveRecognitionSessionPhase.STOPPED, stopped.snapshot.phase)
        // stop reaches the backend.
        assertTrue(backend.stopped)
        assertEquals(WindowsLiveRecognitionStopCode.NOT_RUNNING, starter.stop().code)
    }

    @Test
    fun `the capture loop stops on the third failure in a row, and at once on a capture error`() {
        val fails = ScriptedCaptureBackend.fails
        // The outcomes are fail, fail, succeed, then three fails. The success resets the count, so
        // it runs 1, 2, then 1, 2, 3, and the loop ends at the third.
        val starter = starter(ScriptedCaptureBackend(fails, fails, { ScriptedCaptureBackend.frame() }, fails, fails, fails))
        assertEquals(WindowsLiveRecognitionStartCode.RUNNING, starter.start(request("hwnd:1")).code)
        awaitSnapshot(starter) { it.phase == WindowsLiveRecognitionSessionPhase.FAILED }
        assertEquals(WindowsLiveRecognitionErrorCode.PIPELINE_FAILED, starter.snapshot().lastErrorCode)
        val streak = events.filter { it.name == "windows_live_frame_failed" }.map { it.properties["consecutive_failures"] }
        assertEquals(listOf<Any?>(1, 2, 1, 2, 3), streak)
        // The loop has already ended, so there is nothing to stop.
        assertEquals(WindowsLiveRecognitionStopCode.NOT_RUNNING, starter.stop().code)

        // A WindowsCaptureException on the first frame ends the loop with its own error code
        // instead of PIPELINE_FAILED.
        val lost = starter(ScriptedCaptureBackend({ throw WindowsCaptureException(WindowsCaptureErrorCode.WINDOW_NOT_FOUND, "gone") }))
        lost.start(request("hwnd:1"))
        awaitSnapshot(lost) { it.phase == WindowsLiveRecognitionSessionPhase.FAILED }
        assertEquals(WindowsLiveRecognitionErrorCode.WINDOW_NOT_FOUND, lost.snapshot().lastErrorCode)
    }
}
