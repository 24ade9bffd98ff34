package com.velvitix.windows.app.ui.legacy

import com.sun.jna.Pointer
import com.sun.jna.platform.win32.WinDef
import java.awt.Rectangle
import kotlin.math.min

private const val DWM_TNP_RECTDESTINATION = 0x00000001
private const val DWM_TNP_OPACITY = 0x00000004
private const val DWM_TNP_VISIBLE = 0x00000008
private const val DWM_TNP_SOURCECLIENTAREAONLY = 0x00000010

/**
 * Scales source to fit inside destination keeping its aspect ratio, then centres it; e.g. 800x400
 * into 400x300 gives scale 0.5 and a 400x200 rect 50 px down.
 */
fun fitThumbnail(destination: Rectangle, source: DwmThumbnailSize): Rectangle {
    // A zero or negative source size would divide by zero, so the whole destination is used.
    if (source.cx <= 0 || source.cy <= 0) return destination
    val scale = min(destination.width / source.cx.toDouble(), destination.height / source.cy.toDouble())
    val width = (source.cx * scale).toInt().coerceAtLeast(1)
    val height = (source.cy * scale).toInt().coerceAtLeast(1)
    return Rectangle(
        destination.x + (destination.width - width) / 2,
        destination.y + (destination.height - height) / 2,
        width,
        height,
    )
}


// Window ids have the form "hwnd:<hex handle>".
private fun parseWindowHandle(windowId: String): WinDef.HWND? =
    windowId.removePrefix("hwnd:")
        .takeIf { it.length != windowId.length }
        ?.runCatching { WinDef.HWND(Pointer(java.lang.Long.parseUnsignedLong(this, 16))) }
        ?.getOrNull()

private fun loadDwmThumbnailApi(): LegacyDwmThumbnailApi? =
    if (!System.getProperty("os.name").startsWith("Windows", ignoreCase = true)) null
    else runCatching { LegacyDwmThumbnailApi() }.getOrNull()

fun createDwmThumbnailProperties(destination: Rectangle): DwmThumbnailProperties =
    DwmThumbnailProperties().apply {
        flags = DWM_TNP_RECTDESTINATION or DWM_TNP_OPACITY or DWM_TNP_VISIBLE or DWM_TNP_SOURCECLIENTAREAONLY
        destinationRect = WinDef.RECT().apply {
            left = destination.x
            top = destination.y
            right = destination.x + destination.width
            bottom = destination.y + destination.height
        }
        opacity = -1
        visible = 1
        // The flag is set so this 0 takes effect, showing the whole window with its frame.
        sourceClientAreaOnly = 0
        // Copies the fields into native memory before the struct is handed to DWM.
        write()
    }
