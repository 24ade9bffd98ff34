/*
 * Overlays live DWM thumbnails of capturable windows onto the preview slots of a Swing list inside
 * a dialog. Each refresh registers or reuses a thumbnail for every fully visible entry without a
 * PNG preview, places it with an aspect-preserving fit in dialog coordinates, and unregisters
 * every tracked thumbnail not updated in that pass. close unregisters all of them.
 */
package com.velvitix.windows.app.ui.legacy

import com.velvitix.windows.app.ui.state.WindowsCaptureWindowUiState
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.WinDef
import java.awt.Rectangle
import javax.swing.JDialog
import javax.swing.JList
import javax.swing.SwingUtilities
import kotlin.math.min

internal class WindowsLegacyDwmThumbnailHost(
    private val dialog: JDialog,
    private val list: JList<WindowsCaptureWindowUiState>,
    private val api: LegacyDwmThumbnailApi? = loadDwmThumbnailApi()
) : AutoCloseable {
    private val thumbnails = LinkedHashMap<String, DwmThumbnail>()

    fun isAvailable(): Boolean = api?.isCompositionEnabled() == true

    fun refresh(windows: List<WindowsCaptureWindowUiState>) {
        val activeApi = api
        if (activeApi == null) {
            close()
            return
        }
        // A hidden dialog or disabled composition tears down all thumbnails instead of leaving
        // stale overlays.
        if (!dialog.isShowing || !activeApi.isCompositionEnabled()) {
            close()
            return
        }

        // Without the dialog's native handle there is no destination window, so everything is
        // cleared.
        val destination = runCatching { WinDef.HWND(Native.getWindowPointer(dialog)) }.getOrElse {
            close()
            return
        }
        val visibleRect = list.visibleRect
        val visibleIds = mutableSetOf<String>()
        windows.forEachIndexed { index, window ->
            // Windows with a captured PNG thumbnail are drawn by the list renderer instead.
            if (window.thumbnailPng != null) {
                return@forEachIndexed
            }
            val cellBounds = list.getCellBounds(index, index) ?: return@forEachIndexed
            val previewBounds = Rectangle(cellBounds.x + PREVIEW_LEFT_INSET, cellBounds.y + PREVIEW_TOP_INSET, PREVIEW_WIDTH, PREVIEW_HEIGHT)
            // Only previews fully inside the scrolled viewport are drawn; partly visible cells are
            // skipped and then removed.
            if (!visibleRect.contains(previewBounds)) {
                return@forEachIndexed
            }
            val source = parseWindowHandle(window.id) ?: return@forEachIndexed
            // Reuses the registration for this id, else registers a new one; a failed registration
            // skips the entry.
            val thumbnail = thumbnails[window.id] ?: activeApi.register(destination, source)?.also {
                thumbnails[window.id] = it
            } ?: return@forEachIndexed
            // Fitting works in content-pane coordinates, so the list-relative slot is converted
            // first.
            val dialogBounds = SwingUtilities.convertRectangle(list, previewBounds, dialog.contentPane)!!
            // Only ids updated successfully are kept; the line after the loop unregisters every
            // other tracked thumbnail.
            if (activeApi.update(thumbnail, fitThumbnail(dialogBounds, thumbnail.sourceSize))) {
                visibleIds += window.id
            }
        }
        (thumbnails.keys - visibleIds).forEach(::remove)
    }

    override fun close() {
        thumbnails.keys.toList().forEach(::remove)
    }

    private fun remove(windowId: String) {
        // Unregister failures are swallowed so close still removes the remaining entries.
        thumbnails.remove(windowId)?.let { thumbnail -> runCatching { api?.unregister(thumbnail) } }
    }

    private companion object {
        const val PREVIEW_LEFT_INSET: Int = 9
        const val PREVIEW_TOP_INSET: Int = 7
        const val PREVIEW_WIDTH: Int = 230
        const val PREVIEW_HEIGHT: Int = 128
    }
}

private const val DWM_TNP_RECTDESTINATION = 0x00000001
private const val DWM_TNP_OPACITY = 0x00000004
private const val DWM_TNP_VISIBLE = 0x00000008
private const val DWM_TNP_SOURCECLIENTAREAONLY = 0x00000010

/**
 * Scales the source uniformly to fit inside destination and centres it. Example: a 1024x512 source
 * in a 230x128 slot gives scale 0.2246, size 230x115 and a y offset of 6.
 */
fun fitThumbnail(destination: Rectangle, source: DwmThumbnailSize): Rectangle {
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

/**
 * Returns null when not on Windows or when loading fails, which makes isAvailable false and turns
 * refresh into a teardown.
 */
private fun loadDwmThumbnailApi(): LegacyDwmThumbnailApi? =
    if (!System.getProperty("os.name").startsWith("Windows", ignoreCase = true)) null
    else runCatching { LegacyDwmThumbnailApi() }.getOrNull()

fun createDwmThumbnailProperties(destination: Rectangle): DwmThumbnailProperties =
    DwmThumbnailProperties().apply {
        // Marks which fields DWM reads: destination rect, opacity, visibility and the client-area
        // flag.
        flags = DWM_TNP_RECTDESTINATION or DWM_TNP_OPACITY or DWM_TNP_VISIBLE or DWM_TNP_SOURCECLIENTAREAONLY
        destinationRect = WinDef.RECT().apply {
            left = destination.x
            top = destination.y
            right = destination.x + destination.width
            bottom = destination.y + destination.height
        }
        opacity = -1
        visible = 1
        // Zero shows the whole source window, including its frame, rather than only its client
        // area.
        sourceClientAreaOnly = 0
        write()
    }
