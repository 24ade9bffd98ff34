/*
 * Captures frames of one Win32 window through GDI by delegating to a WindowsLegacyCaptureApi, and
 * also holds helpers for occlusion checks, pixel conversion and blank-frame detection. start must
 * succeed before nextFrame, which reads the handle that start stored. stop clears that handle, and
 * status reports IDLE or RUNNING from it. Each delivered frame updates the status that status()
 * reports.
 */
package com.velvitix.recognition.windows.capture

import com.sun.jna.platform.win32.WinDef
import kotlin.math.max
import kotlin.math.min

/**
 * An overlap must be at least this many pixels both wide and tall to count as occlusion.
 */
private const val MIN_OCCLUSION_THICKNESS_PX = 16
private const val MIN_OCCLUSION_AREA_PX = 1024L
private const val MAX_OCCLUSION_AREA_PX = 8192L
/**
 * The required overlap area is the target area divided by this, clamped between the minimum and
 * maximum areas above.
 */
private const val OCCLUSION_AREA_DIVISOR = 400L

private const val WINDOW_ID_PREFIX = "hwnd:"

/**
 * GDI capture of one window through [WindowsLegacyCaptureApi]. Window ids are "hwnd:" followed by
 * the handle in hex, as the api lists them. restoreWindowOnStart restores and raises the window
 * when capture starts; list thumbnails pass false so listing never moves the user's windows.
 */
internal class WindowsLegacyGdiCaptureBackend(
    private val restoreWindowOnStart: Boolean = true,
    private val api: WindowsLegacyCaptureApi = JnaWindowsLegacyCaptureApi(),
) : WindowsGraphicsCaptureBackend {
    /**
     * Null while no session is running; status derives the phase from it.
     */
    private var handle: Long? = null
    private var lastFrameStatus: WindowsCaptureBackendStatus? = null

    override fun listWindows(): List<WindowsCaptureWindowInfo> = api.listWindows()

    override fun start(windowId: String) {
        // Parses the hex handle as unsigned, so "hwnd:1a2b" gives 6699, and values above
        // Long.MAX_VALUE wrap to negative Longs instead of failing; a wrong prefix or non-hex text
        // yields null.
        val target = windowId.takeIf { it.startsWith(WINDOW_ID_PREFIX) }
            ?.removePrefix(WINDOW_ID_PREFIX)
            ?.toULongOrNull(16)
            ?.toLong()
        if (target == null || !api.isWindow(target)) {
            throw WindowsCaptureException(
                WindowsCaptureErrorCode.WINDOW_NOT_FOUND,
                "capture window is not available: $windowId",
            )
        }
        if (restoreWindowOnStart) {
            api.restoreWindow(target)
        }
        handle = target
        // Cleared so status does not report an earlier session's strategy before the first new
        // frame arrives.
        lastFrameStatus = null
    }

    override fun nextFrame(timeoutMs: Long): WindowsCaptureFrame? {
        val target = checkNotNull(handle) { "windows GDI capture session must be started" }
        // A null result from the api leaves the previous frame's status in place.
        return api.capture(target, timeoutMs)?.also { lastFrameStatus = it.captureStatus }
    }

    override fun stop() {
        handle = null
    }

    // The strategy and semantics are those of the last frame, since each frame may take either GDI path.
    override fun status(): WindowsCaptureBackendStatus =
        (lastFrameStatus ?: gdiStatus("gdi", WindowsCaptureSemantics.UNKNOWN)).copy(
            phase = if (handle == null) WindowsCaptureSessionPhase.IDLE else WindowsCaptureSessionPhase.RUNNING,
        )

    override fun close() {
        stop()
        api.close()
    }
}

/**
 * Every status built here is marked degraded with the same reason.
 */
internal fun gdiStatus(strategy: String, semantics: WindowsCaptureSemantics) = WindowsCaptureBackendStatus(
    backend = WindowsCaptureBackendKind.GDI,
    strategy = strategy,
    semantics = semantics,
    degraded = true,
    degradedReason = "legacy_gdi_backend",
)

/**
 * Strict comparisons mean rectangles that only share an edge do not intersect.
 */
internal fun rectanglesIntersect(first: WinDef.RECT, second: WinDef.RECT): Boolean =
    first.left < second.right &&
        first.right > second.left &&
        first.top < second.bottom &&
        first.bottom > second.top

internal fun hasMeaningfulOcclusion(target: WinDef.RECT, candidate: WinDef.RECT): Boolean {
    val intersectionWidth = (min(target.right, candidate.right) - max(target.left, candidate.left))
        .coerceAtLeast(0)
    val intersectionHeight = (min(target.bottom, candidate.bottom) - max(target.top, candidate.top))
        .coerceAtLeast(0)
    if (
        intersectionWidth < MIN_OCCLUSION_THICKNESS_PX ||
        intersectionHeight < MIN_OCCLUSION_THICKNESS_PX
    ) {
        return false
    }

    val targetArea = (target.right - target.left).toLong() * (target.bottom - target.top)
    if (targetArea <= 0L) {
        return false
    }

    val intersectionArea = intersectionWidth.toLong() * intersectionHeight
    // For a 1920x1080 target, 2073600/400 = 5184 square pixels are required; a 200x200 target
    // gives 100, which is raised to 1024.
    val requiredArea = (targetArea / OCCLUSION_AREA_DIVISOR)
        .coerceIn(MIN_OCCLUSION_AREA_PX, MAX_OCCLUSION_AREA_PX)
    return intersectionArea >= requiredArea
}

internal fun isEligibleOccludingWindow(
    sameProcess: Boolean,
    toolWindow: Boolean,
    clickThrough: Boolean,
    fullyTransparent: Boolean,
    hasVisibleRegion: Boolean,
): Boolean =
    !sameProcess &&
        !toolWindow &&
        !clickThrough &&
        !fullyTransparent &&
        hasVisibleRegion

internal fun WinDef.RECT.hasArea(): Boolean = right > left && bottom > top

/**
 * Swaps blue and red in place in each 4-byte pixel and forces alpha to opaque; it returns the same
 * array, and leftover bytes past the last full pixel stay unchanged.
 */
internal fun bgraToRgba(bytes: ByteArray): ByteArray {
    var index = 0
    while (index + 3 < bytes.size) {
        val blue = bytes[index]
        bytes[index] = bytes[index + 2]
        bytes[index + 2] = blue
        bytes[index + 3] = 0xFF.toByte()
        index += 4
    }
    return bytes
}

// Samples up to 64 evenly spaced pixels; the frame counts as meaningful if any of them is not black.
internal fun isMeaningfulFrame(rgba: ByteArray): Boolean {
    val pixelCount = rgba.size / 4
    if (pixelCount == 0) return false
    val sampleCount = min(pixelCount, 64)
    for (i in 0 until sampleCount) {
        // Spreads samples from the first pixel to the last: with 1000 pixels, sample 63 maps to
        // 63*999/63 = 999.
        val pixelIndex = if (sampleCount == 1) 0 else i * (pixelCount - 1) / (sampleCount - 1)
        val offset = pixelIndex * 4
        val red = rgba[offset].toInt() and 0xFF
        val green = rgba[offset + 1].toInt() and 0xFF
        val blue = rgba[offset + 2].toInt() and 0xFF
        if (red != 0 || green != 0 || blue != 0) return true
    }
    return false
}
