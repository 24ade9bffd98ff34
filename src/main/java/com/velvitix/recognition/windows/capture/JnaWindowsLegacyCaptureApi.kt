/*
 * Lists, restores and captures top-level windows of other processes through Win32 calls made with
 * JNA, and returns pixels as RGBA frames. listWindows walks every top-level window and keeps the
 * ones worth offering, and restoreWindow brings a minimized window back and waits for it. capture
 * first asks the window to paint itself into an off-screen bitmap with WM_PRINT. If that gives no
 * usable frame, it crops the window's rectangle from the desktop, but only when no other window
 * covers it. Both paths read pixels through readRgba, which shares one native scratch buffer that
 * stays allocated until close.
 */
package com.velvitix.recognition.windows.capture

import com.velvitix.recognition.windows.frame.FrameBufferLease
import com.velvitix.recognition.windows.frame.WindowsFrameBufferPool
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.GDI32
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinGDI
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.platform.win32.WinUser.WNDENUMPROC
import com.sun.jna.ptr.ByteByReference
import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

import java.io.File

/**
 * The Win32 libraries and the clock are constructor parameters with default instances, so other
 * implementations can be passed in.
 */
internal class JnaWindowsLegacyCaptureApi(
    private val user32: User32 = User32.INSTANCE,
    private val gdi32: GDI32 = GDI32.INSTANCE,
    private val kernel32: Kernel32 = Kernel32.INSTANCE,
    private val legacyUser32: LegacyUser32 = LegacyUser32.INSTANCE,
    private val legacyDwmApi: LegacyDwmApi = LegacyDwmApi.INSTANCE,
    private val clock: () -> Long = { System.currentTimeMillis() },
) : WindowsLegacyCaptureApi {
    // Native DIB scratch memory kept between captures and reallocated only when the frame byte
    // size changes; dibPixelBytes records its size. Both are reset by close.
    private var dibPixels: Memory? = null
    private var dibPixelBytes: Long = 0

    override fun listWindows(): List<WindowsCaptureWindowInfo> {
        val windows = mutableListOf<WindowsCaptureWindowInfo>()
        val currentProcessId = kernel32.GetCurrentProcessId()
        // The callback always returns true, so a false result from EnumWindows means the walk
        // itself failed, not that it stopped early.
        val completed = user32.EnumWindows(
            WNDENUMPROC { hwnd, _ ->
                collectWindow(hwnd, currentProcessId)?.let(windows::add)
                true
            },
            null,
        )
        if (!completed) {
            throw WindowsCaptureException(WindowsCaptureErrorCode.WINDOW_ENUMERATION_FAILED, "EnumWindows failed")
        }
        return windows
    }

    override fun isWindow(handle: Long): Boolean = user32.IsWindow(hwnd(handle))

    // Returns true only if the window is no longer minimized; the results of ShowWindow,
    // BringWindowToTop and SetForegroundWindow are ignored.
    override fun restoreWindow(handle: Long): Boolean {
        val hwnd = hwnd(handle)
        if (legacyUser32.IsIconic(hwnd)) {
            user32.ShowWindow(hwnd, SW_RESTORE)
        }
        user32.BringWindowToTop(hwnd)
        user32.SetForegroundWindow(hwnd)
        // Polls up to 20 times at 25 ms, so it waits about 500 ms at most before the final check.
        repeat(WINDOW_RESTORE_POLL_COUNT) {
            if (!legacyUser32.IsIconic(hwnd)) return true
            Thread.sleep(WINDOW_RESTORE_POLL_INTERVAL_MS)
        }
        return !legacyUser32.IsIconic(hwnd)
    }

    // Returns null when the window rectangle, a GDI object or the pixel read is unavailable. It
    // throws when the window is minimized, is covered during the desktop fallback, or the frame
    // buffer pool is empty.
    override fun capture(handle: Long, timeoutMs: Long): WindowsCaptureFrame? {
        val hwnd = hwnd(handle)
        if (legacyUser32.IsIconic(hwnd)) {
            throw WindowsCaptureException(
                WindowsCaptureErrorCode.WINDOW_MINIMIZED,
                "capture window is minimized",
            )
        }
        val windowRect = WinDef.RECT()
        if (!user32.GetWindowRect(hwnd, windowRect)) return null
        val width = windowRect.right - windowRect.left
        val height = windowRect.bottom - windowRect.top
        if (width <= 0 || height <= 0) return null

        val screenDc = user32.GetDC(null) ?: return null
        var memoryDc: WinDef.HDC? = null
        var bitmap: WinDef.HBITMAP? = null
        var previousObject: WinNT.HANDLE? = null
        try {
            // An early return here still runs the finally block, which frees only the objects
            // already created.
            memoryDc = gdi32.CreateCompatibleDC(screenDc) ?: return null
            bitmap = gdi32.CreateCompatibleBitmap(screenDc, width, height) ?: return null
            previousObject = gdi32.SelectObject(memoryDc, bitmap) ?: return null

            // First ask the window to render itself into the memory DC.
            val printWindowRendered = WinDef.DWORDByReference()
            // SMTO_ABORTIFHUNG stops a hung window from blocking the caller. The timeout is capped
            // at Int.MAX_VALUE because the API takes an Int, so Long.MAX_VALUE becomes 2147483647.
            // WPARAM carries the raw memory DC handle value.
            val printResult = user32.SendMessageTimeout(
                hwnd,
                WM_PRINT,
                WinDef.WPARAM(Pointer.nativeValue(memoryDc.pointer)),
                WinDef.LPARAM(PRF_RENDER_FULL_WINDOW.toLong()),
                SMTO_ABORTIFHUNG,
                timeoutMs.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
                printWindowRendered,
            )
            // A non-zero result means the message was handled within the timeout. Whether the
            // bitmap holds real content is decided afterwards by isMeaningfulFrame.
            if (printResult.toLong() != 0L) {
                readRgba(memoryDc, bitmap, width, height)?.let { buffer ->
                    if (isMeaningfulFrame(buffer.bytes)) {
                        // The return leaves capture from inside the let block. The finally block
                        // then deletes the bitmap and DCs, which is fine because the frame holds
                        // pooled bytes, not GDI memory.
                        return WindowsCaptureFrame(
                            width = width,
                            height = height,
                            rowStride = width * 4,
                            rgbaBytes = buffer.bytes,
                            timestampMs = clock(),
                            captureStatus = gdiStatus("gdi_print_window", WindowsCaptureSemantics.APP_RENDERED),
                        ).attachLease(buffer)
                    }
                    // Returns the rejected buffer to the pool, then falls through to the desktop
                    // crop.
                    buffer.close()
                }
            }
            // Fall back to cropping the desktop, which is only valid when nothing covers the window.
            findOccludingWindow(hwnd, windowRect)?.let { occluder ->
                val occluderName = processNameForWindow(occluder) ?: "another window"
                throw WindowsCaptureException(
                    WindowsCaptureErrorCode.WINDOW_OCCLUDED,
                    "compatibility capture window is covered by $occluderName",
                )
            }
            // Copies from the screen DC at the window's screen coordinates into the bitmap's
            // origin. For example, a window at (100, 50) is read from screen (100, 50) into bitmap
            // (0, 0).
            if (!gdi32.BitBlt(memoryDc, 0, 0, width, height, screenDc, windowRect.left, windowRect.top, GDI32.SRCCOPY)) {
                return null
            }
            return readRgba(memoryDc, bitmap, width, height)?.let { buffer ->
                if (isMeaningfulFrame(buffer.bytes)) {
                    WindowsCaptureFrame(
                        width = width,
                        height = height,
                        rowStride = width * 4,
                        rgbaBytes = buffer.bytes,
                        timestampMs = clock(),
                        captureStatus = gdiStatus("gdi_screen_crop", WindowsCaptureSemantics.DESKTOP_CROP),
                    ).attachLease(buffer)
                } else {
                    buffer.close()
                    null
                }
            }
        } finally {
            // The original object is selected back before the bitmap is deleted, because GDI
            // should not delete a bitmap still selected into a DC.
            if (previousObject != null && memoryDc != null) {
                gdi32.SelectObject(memoryDc, previousObject)
            }
            if (bitmap != null) gdi32.DeleteObject(bitmap)
            if (memoryDc != null) gdi32.DeleteDC(memoryDc)
            user32.ReleaseDC(null, screenDc)
        }
    }

    // Returns null for windows that are hidden, cloaked, tool windows, owned by this process or by
    // process id 0, untitled or blank-titled, or without area.
    private fun collectWindow(hwnd: WinDef.HWND, currentProcessId: Int): WindowsCaptureWindowInfo? {
        if (!user32.IsWindowVisible(hwnd)) return null
        if (isCloaked(hwnd)) return null
        val extendedStyle = user32.GetWindowLongPtr(hwnd, GWL_EXSTYLE).toLong()
        if ((extendedStyle and WS_EX_TOOLWINDOW.toLong()) != 0L) return null

        val processIdReference = IntByReference()
        user32.GetWindowThreadProcessId(hwnd, processIdReference)
        if (processIdReference.value == 0 || processIdReference.value == currentProcessId) return null

        val titleLength = user32.GetWindowTextLength(hwnd)
        if (titleLength <= 0) return null
        // One extra slot holds the terminating NUL; Native.toString stops at the first NUL.
        val titleBuffer = CharArray(titleLength + 1)
        if (user32.GetWindowText(hwnd, titleBuffer, titleBuffer.size) <= 0) return null
        val title = Native.toString(titleBuffer).trim()
        if (title.isBlank()) return null

        val rect = WinDef.RECT()
        if (!user32.GetWindowRect(hwnd, rect)) return null
        val width = rect.right - rect.left
        val height = rect.bottom - rect.top
        if (width <= 0 || height <= 0) return null

        // The id is the handle in uppercase hex, read as unsigned, so handle 0x1A2B becomes
        // "hwnd:1A2B".
        return WindowsCaptureWindowInfo(
            id = "hwnd:${Pointer.nativeValue(hwnd.pointer).toULong().toString(16).uppercase()}",
            title = title,
            processName = processName(processIdReference.value),
            bounds = WindowsCaptureBounds(rect.left, rect.top, width, height),
            capturable = true,
        )
    }

    // Returns only the file name of the process image path, so C:\Apps\tool.exe gives "tool.exe".
    // Returns null if the process cannot be opened, the query fails or the name is blank. The
    // handle is always closed.
    private fun processName(processId: Int): String? {
        val process = kernel32.OpenProcess(PROCESS_QUERY_LIMITED_INFORMATION, false, processId) ?: return null
        return try {
            val buffer = CharArray(1024)
            val size = IntByReference(buffer.size)
            // size is passed in as the buffer capacity of 1024 characters and is updated by the
            // call.
            if (!kernel32.QueryFullProcessImageName(process, 0, buffer, size)) null else File(Native.toString(buffer)).name
                .takeIf { it.isNotBlank() }
        } finally {
            kernel32.CloseHandle(process)
        }
    }

    private fun isCloaked(hwnd: WinDef.HWND): Boolean {
        val cloaked = IntByReference()
        // A negative HRESULT means failure, and a failed query counts as not cloaked.
        val result = legacyDwmApi.DwmGetWindowAttribute(hwnd, DWMWA_CLOAKED, cloaked, 4)
        return result >= 0 && cloaked.value != 0
    }

    // Walks windows above the target in z-order and returns the first one covering it noticeably.
    private fun findOccludingWindow(target: WinDef.HWND, targetBounds: WinDef.RECT): WinDef.HWND? {
        // Windows of the target's own process are reported to isEligibleOccludingWindow as
        // sameProcess.
        val targetProcessId = processIdForWindow(target)
        var occluding: WinDef.HWND? = null
        // The callback returns false to stop on purpose, so the EnumWindows result is ignored
        // here.
        user32.EnumWindows(
            WNDENUMPROC { candidate, _ ->
                if (sameWindow(candidate, target)) return@WNDENUMPROC false
                if (isEffectiveOccludingWindow(candidate, targetProcessId)) {
                    visibleWindowBounds(candidate)?.let { candidateBounds ->
                        if (hasMeaningfulOcclusion(targetBounds, candidateBounds)) {
                            // The lambda writes into the enclosing var, which is the only way the
                            // callback can hand back a result.
                            occluding = candidate
                            return@WNDENUMPROC false
                        }
                    }
                }
                true
            },
            null,
        )
        return occluding
    }

    private fun sameWindow(first: WinDef.HWND, second: WinDef.HWND): Boolean =
        Pointer.nativeValue(first.pointer) == Pointer.nativeValue(second.pointer)

    private fun isEffectiveOccludingWindow(candidate: WinDef.HWND, targetProcessId: Int): Boolean {
        // Hidden, minimized and cloaked windows are rejected before their styles are read.
        if (!legacyUser32.IsWindowVisible(candidate) || legacyUser32.IsIconic(candidate)) return false
        if (isCloaked(candidate)) return false
        val candidateProcessId = processIdForWindow(candidate)
        val extendedStyle = user32.GetWindowLongPtr(candidate, GWL_EXSTYLE).toLong()
        return isEligibleOccludingWindow(
            sameProcess = candidateProcessId != 0 && candidateProcessId == targetProcessId,
            toolWindow = (extendedStyle and WS_EX_TOOLWINDOW.toLong()) != 0L,
            clickThrough = (extendedStyle and WS_EX_TRANSPARENT.toLong()) != 0L,
            fullyTransparent = isFullyTransparentLayeredWindow(candidate, extendedStyle),
            hasVisibleRegion = hasVisibleWindowRegion(candidate),
        )
    }

    // A window counts as fully transparent only if it is layered, the call succeeds, the alpha
    // flag is set and alpha is 0.
    private fun isFullyTransparentLayeredWindow(candidate: WinDef.HWND, extendedStyle: Long): Boolean {
        if ((extendedStyle and WS_EX_LAYERED.toLong()) == 0L) return false
        val alpha = ByteByReference()
        val flags = IntByReference()
        // The colour key output is passed in and discarded.
        val success = user32.GetLayeredWindowAttributes(candidate, IntByReference(), alpha, flags)
        return success &&
            (flags.value and LWA_ALPHA) != 0 &&
            (alpha.value.toInt() and 0xFF) == 0
    }

    // Creates an empty region for GetWindowRgn to fill. If the region cannot be created, the
    // window is assumed visible.
    private fun hasVisibleWindowRegion(candidate: WinDef.HWND): Boolean {
        val region = gdi32.CreateRectRgn(0, 0, 0, 0) ?: return true
        return try {
            // Only an empty region counts as invisible. Any other result, including an error for a
            // window with no region set, counts as visible.
            legacyUser32.GetWindowRgn(candidate, region) != NULLREGION
        } finally {
            gdi32.DeleteObject(region)
        }
    }

    // Prefers the DWM extended frame bounds and falls back to GetWindowRect. Returns null when
    // neither gives an area.
    private fun visibleWindowBounds(candidate: WinDef.HWND): WinDef.RECT? {
        val frameBounds = WinDef.RECT()
        val dwmResult = legacyDwmApi.DwmGetWindowAttribute(
            candidate,
            DWMWA_EXTENDED_FRAME_BOUNDS,
            frameBounds,
            frameBounds.size(),
        )
        if (dwmResult >= 0 && frameBounds.hasArea()) return frameBounds
        val windowBounds = WinDef.RECT()
        return if (legacyUser32.GetWindowRect(candidate, windowBounds) && windowBounds.hasArea()) {
            windowBounds
        } else {
            null
        }
    }

    private fun processIdForWindow(candidate: WinDef.HWND): Int {
        val processId = IntByReference()
        legacyUser32.GetWindowThreadProcessId(candidate, processId)
        // Stays 0 when the lookup fails, because IntByReference starts at 0.
        return processId.value
    }

    private fun processNameForWindow(candidate: WinDef.HWND): String? {
        val processId = IntByReference()
        legacyUser32.GetWindowThreadProcessId(candidate, processId)
        return processId.value.takeIf { it != 0 }?.let(::processName)
    }

    // Requests a 32-bit top-down DIB, copies it into the shared scratch memory and then into a
    // pooled array, and converts it with bgraToRgba. The returned lease must be closed by the
    // caller or attached to a frame.
    @Synchronized
    private fun readRgba(
        memoryDc: WinDef.HDC,
        bitmap: WinDef.HBITMAP,
        width: Int,
        height: Int,
    ): FrameBufferLease? {
        // Negative height requests a top-down DIB.
        val bitmapInfo = WinGDI.BITMAPINFO().apply {
            bmiHeader.biWidth = width
            bmiHeader.biHeight = -height
            bmiHeader.biPlanes = 1
            bmiHeader.biBitCount = 32
            bmiHeader.biCompression = BI_RGB
        }
        // Writes the structure fields to native memory before GDI reads them.
        bitmapInfo.write()

        // The size is computed in Long so large frames are caught: 30000 x 20000 x 4 is 2.4
        // billion bytes, more than Int.MAX_VALUE, so the method returns null.
        val stride = width.toLong() * 4L
        val size = stride * height
        if (size > Int.MAX_VALUE) return null
        val rgba = reusableDibMemory(size)
        val scanLines = gdi32.GetDIBits(
            memoryDc,
            bitmap,
            0,
            height,
            rgba,
            bitmapInfo,
            DIB_RGB_COLORS,
        )
        // A short read means the bitmap could not be fully converted, so no partial frame is
        // returned.
        if (scanLines != height) return null
        val bytes = WindowsFrameBufferPool.shared.tryAcquire(size.toInt())
            ?: throw WindowsCaptureException(
                WindowsCaptureErrorCode.PIPELINE_FAILED,
                "windows frame buffer pool is exhausted during GDI capture",
            )
        return try {
            rgba.read(0, bytes.bytes, 0, size.toInt())
            bgraToRgba(bytes.bytes)
            bytes
        } catch (error: Throwable) {
            // Returns the lease to the pool if copying or conversion throws, then rethrows.
            bytes.close()
            throw error
        }
    }

    // After close, the next readRgba allocates fresh scratch memory.
    @Synchronized
    override fun close() {
        dibPixels?.close()
        dibPixels = null
        dibPixelBytes = 0
    }

    @Synchronized
    private fun reusableDibMemory(size: Long): Memory {
        val existing = dibPixels
        // Memory is reused only for an exact size match. An 800 x 600 frame needs 1,920,000 bytes
        // every time, but any resize frees the old block.
        if (existing != null && dibPixelBytes == size) return existing
        existing?.close()
        return Memory(size).also {
            dibPixels = it
            dibPixelBytes = size
        }
    }

    // Wraps the raw handle value as a pointer without checking it; isWindow does the validity
    // check.
    private fun hwnd(handle: Long): WinDef.HWND = WinDef.HWND(Pointer(handle))

    // A small set of user32 bindings loaded with the default Win32 options and used alongside the
    // user32 instance.
    interface LegacyUser32 : StdCallLibrary {
        fun IsIconic(hWnd: WinDef.HWND): Boolean
        fun IsWindowVisible(hWnd: WinDef.HWND): Boolean
        fun GetWindowRect(hWnd: WinDef.HWND, rect: WinDef.RECT): Boolean
        fun GetWindowRgn(hWnd: WinDef.HWND, region: WinDef.HRGN): Int
        fun GetWindowThreadProcessId(hWnd: WinDef.HWND, pid: IntByReference): Int

        companion object {
            val INSTANCE: LegacyUser32 = Native.load("user32", LegacyUser32::class.java, W32APIOptions.DEFAULT_OPTIONS)
        }
    }

    // Two overloads of the same export, one for an int result and one for a RECT result.
    interface LegacyDwmApi : StdCallLibrary {
        fun DwmGetWindowAttribute(hWnd: WinDef.HWND, dwAttribute: Int, value: IntByReference, size: Int): Int
        fun DwmGetWindowAttribute(hWnd: WinDef.HWND, dwAttribute: Int, value: WinDef.RECT, size: Int): Int

        companion object {
            val INSTANCE: LegacyDwmApi = Native.load("dwmapi", LegacyDwmApi::class.java, W32APIOptions.DEFAULT_OPTIONS)
        }
    }

    private companion object {
        const val GWL_EXSTYLE = -20
        const val WS_EX_TOOLWINDOW = 0x00000080
        const val WS_EX_TRANSPARENT = 0x00000020
        const val WS_EX_LAYERED = 0x00080000
        const val LWA_ALPHA = 0x00000002
        const val NULLREGION = 1
        const val DWMWA_EXTENDED_FRAME_BOUNDS = 9
        const val DWMWA_CLOAKED = 14
        const val SW_RESTORE = 9
        const val WINDOW_RESTORE_POLL_COUNT = 20
        const val WINDOW_RESTORE_POLL_INTERVAL_MS = 25L
        const val PROCESS_QUERY_LIMITED_INFORMATION = 0x1000
        const val WM_PRINT = 0x0317
        const val SMTO_ABORTIFHUNG = 0x0002
        const val PRF_RENDER_FULL_WINDOW = 63
        const val BI_RGB = 0
        const val DIB_RGB_COLORS = 0
    }
}
