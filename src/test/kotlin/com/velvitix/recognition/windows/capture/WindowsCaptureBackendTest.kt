/*
 * Tests how the WGC-first capture backend retries, restarts and falls back to GDI, and how the GDI
 * backend starts and restores windows. FakeLegacyApi records the handles it was asked to restore
 * and capture. ScriptedWgc replays a queue of start errors and frame results, so each assertion
 * can count attempts exactly. The "hwnd:" ids are read as hex handles, as the asserted 0x2A and
 * 0x1F show.
 */
package com.velvitix.recognition.windows.capture

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

/**
 * Builds a minimal frame with a four-byte buffer, carrying the given status so a test can see
 * which backend produced it.
 */
private fun frame(status: WindowsCaptureBackendStatus = WindowsCaptureBackendStatus.UNKNOWN) =
    WindowsCaptureFrame(1, 1, 4, ByteArray(4), 0L, captureStatus = status)

class WindowsCaptureBackendTest {
    // alive is the answer isWindow gives for every handle. restored and captured keep handles in
    // call order, so a test can check both which window was used and how many times.
    private class FakeLegacyApi(private val alive: Boolean = true) : WindowsLegacyCaptureApi {
        val restored = mutableListOf<Long>()
        val captured = mutableListOf<Long>()
        var closed = false
        override fun listWindows() = emptyList<WindowsCaptureWindowInfo>()
        override fun isWindow(handle: Long) = alive
        override fun restoreWindow(handle: Long) = restored.add(handle)
        override fun capture(handle: Long, timeoutMs: Long): WindowsCaptureFrame {
            captured += handle
            // Every GDI capture reports the PrintWindow strategy with app-rendered semantics. The
            // fallback test reads this back as the strategy in status().
            return frame(gdiStatus("gdi_print_window", WindowsCaptureSemantics.APP_RENDERED))
        }
        override fun close() { closed = true }
    }

    // Each start takes the next scripted error (none left: success); each frame read the next item.
    private class ScriptedWgc(
        private val startErrors: MutableList<WindowsCaptureErrorCode>,
        private val frames: MutableList<Any?> = mutableListOf(),
    ) : WindowsGraphicsCaptureBackend {
        val started = mutableListOf<String>()
        var closed = false
        override fun listWindows() = emptyList<WindowsCaptureWindowInfo>()
        /**
         * The window id is recorded before any scripted error is thrown, so started counts failed
         * attempts as well as successful ones.
         */
        override fun start(windowId: String) {
            started += windowId
            startErrors.removeFirstOrNull()?.let { throw WindowsCaptureException(it, "stage=start") }
        }
        /**
         * A null item is a read that returned no frame, and an error code is thrown as an
         * exception. removeFirst throws once the queue is empty, so each test scripts exactly as
         * many reads as it expects.
         */
        override fun nextFrame(timeoutMs: Long): WindowsCaptureFrame? = when (val next = frames.removeFirst()) {
            is WindowsCaptureErrorCode -> throw WindowsCaptureException(next, "frame")
            else -> next as WindowsCaptureFrame?
        }
        override fun stop() = Unit
        override fun status() = WindowsCaptureBackendStatus(WindowsCaptureBackendKind.WGC, "wgc", WindowsCaptureSemantics.WINDOW_ISOLATED, false)
        override fun close() { closed = true }
    }

    @Test
    fun `WGC start retries, then falls back to GDI only for the errors the rules allow`() {
        val api = FakeLegacyApi()
        val events = mutableListOf<String>()
        // Three start failures in a row exhaust the WGC attempts; the assertion below checks that
        // all three were tried.
        val failing = ScriptedWgc(MutableList(3) { WindowsCaptureErrorCode.CAPTURE_START_FAILED })
        // The legacy backend is built only when fallback happens. The third argument records each
        // event name so the fallback event can be checked.
        val backend = WindowsFallbackGraphicsCaptureBackend(failing, { WindowsLegacyGdiCaptureBackend(api = api) }, { name, _ -> events += name })
        backend.start("hwnd:2A")
        assertEquals(3, failing.started.size)
        assertTrue(failing.closed)
        // The fallback restored handle 0x2A (42) once, because a GDI backend built without a
        // restore flag restores by default.
        assertEquals(listOf(0x2AL), api.restored)
        assertNotNull(backend.nextFrame(100))
        assertEquals(listOf(0x2AL), api.captured)
        val status = backend.status()
        assertEquals(WindowsCaptureBackendKind.GDI, status.backend)
        assertEquals("gdi_print_window", status.strategy)
        // The degraded reason is the stage, a colon, and the lower-case error code.
        assertEquals("capture_start:capture_start_failed", status.degradedReason)
        assertTrue("windows_capture_backend_fallback_succeeded" in events)

        var legacyBuilt = false
        val noLegacy = { legacyBuilt = true; WindowsLegacyGdiCaptureBackend(api = FakeLegacyApi()) }
        // One start failure followed by a success stays on WGC and counts as a single recovery.
        val flaky = WindowsFallbackGraphicsCaptureBackend(ScriptedWgc(mutableListOf(WindowsCaptureErrorCode.CAPTURE_START_FAILED)), noLegacy)
        flaky.start("hwnd:1")
        assertEquals(WindowsCaptureBackendKind.WGC, flaky.status().backend)
        assertEquals(1, flaky.status().recoveryCount)

        // WINDOW_NOT_FOUND is neither retried nor sent to fallback: start is tried once, the error
        // is rethrown and the legacy factory never runs.
        val gone = ScriptedWgc(mutableListOf(WindowsCaptureErrorCode.WINDOW_NOT_FOUND))
        val error = assertFailsWith<WindowsCaptureException> { WindowsFallbackGraphicsCaptureBackend(gone, noLegacy).start("hwnd:1") }
        assertEquals(WindowsCaptureErrorCode.WINDOW_NOT_FOUND, error.code)
        assertEquals(1, gone.started.size)
        assertFalse(legacyBuilt)
    }

    @Test
    fun `WGC frame reads retry a timeout and restart after a lost device, never falling back`() {
        val expected = frame()
        // The frame script is an empty read, then a lost device, then a real frame. One nextFrame
        // call has to get past both problems to return the expected frame.
        val modern = ScriptedWgc(mutableListOf(), mutableListOf(null, WindowsCaptureErrorCode.CAPTURE_DEVICE_LOST, expected))
        // The legacy factory throws if it is called, so any fallback during frame reads would fail
        // this test.
        val backend = WindowsFallbackGraphicsCaptureBackend(modern, { error("no fallback on frame reads") })
        backend.start("hwnd:1")
        assertSame(expected, backend.nextFrame(10))
        // Two starts are the original one plus the restart after the lost device. The empty read
        // did not cause a restart.
        assertEquals(listOf("hwnd:1", "hwnd:1"), modern.started)
        assertEquals(1, backend.status().recoveryCount)
        assertEquals(WindowsCaptureSessionPhase.RUNNING, backend.status().phase)
    }

    @Test
    fun `GDI backend fails a gone window and restores only when asked`() {
        val gone = FakeLegacyApi(alive = false)
        // A window that no longer exists fails start with WINDOW_NOT_FOUND before any restore is
        // tried.
        val error = assertFailsWith<WindowsCaptureException> { WindowsLegacyGdiCaptureBackend(true, gone).start("hwnd:1F") }
        assertEquals(WindowsCaptureErrorCode.WINDOW_NOT_FOUND, error.code)
        assertTrue(gone.restored.isEmpty())

        val api = FakeLegacyApi()
        // With restore off, the window is captured as it is. use closes the backend, and the
        // backend closes the API, as the api.closed assertion shows.
        WindowsLegacyGdiCaptureBackend(false, api).use { thumbnails ->
            thumbnails.start("hwnd:1F")
            assertNotNull(thumbnails.nextFrame(50))
            assertEquals(WindowsCaptureSessionPhase.RUNNING, thumbnails.status().phase)
        }
        assertTrue(api.restored.isEmpty())
        assertEquals(listOf(0x1FL), api.captured)
        assertTrue(api.closed)
    }
}
