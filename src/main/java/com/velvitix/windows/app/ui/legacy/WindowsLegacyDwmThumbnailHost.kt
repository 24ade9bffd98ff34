package com.velvitix.windows.app.ui.legacy

import com.velvitix.windows.app.ui.state.WindowsCaptureWindowUiState
import com.sun.jna.Native
import com.sun.jna.platform.win32.WinDef
import java.awt.Rectangle
import javax.swing.JDialog
import javax.swing.JList
import javax.swing.SwingUtilities

class WindowsLegacyDwmThumbnailHost(
    private val dialog: JDialog,
    private val list: JList<WindowsCaptureWindowUiState>,
    private val api: LegacyDwmThumbnailApi? = loadDwmThumbnailApi()
) : AutoCloseable {
    /**
     * Keyed by window id. Every entry is a live registration that remove must unregister.
     */
    private val thumbnails = LinkedHashMap<String, DwmThumbnail>()

    fun isAvailable(): Boolean = api?.isCompositionEnabled() == true

    fun refresh(windows: List<WindowsCaptureWindowUiState>) {
        val activeApi = api
        if (activeApi == null) {
            close()
            return
        }
        // Without a showing dialog or DWM composition, every registration is released.
        if (!dialog.isShowing || !activeApi.isCompositionEnabled()) {
            close()
            return
        }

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
            // Only fully visible preview areas get a thumbnail. Cells that are partly scrolled out
            // are skipped and later unregistered.
            if (!visibleRect.contains(previewBounds)) {
                return@forEachIndexed
            }
            val source = parseWindowHandle(window.id) ?: return@forEachIndexed
            // Registrations are reused across refreshes. If register returns null, the window is
            // skipped.
            val thumbnail = thumbnails[window.id] ?: activeApi.register(destination, source)?.also {
                thumbnails[window.id] = it
            } ?: return@forEachIndexed
            // List-relative preview bounds are converted into dialog content-pane coordinates for
            // the update.
            val dialogBounds = SwingUtilities.convertRectangle(list, previewBounds, dialog.contentPane)!!
            // Only ids updated successfully stay registered. All others are removed after the
            // loop.
            if (activeApi.update(thumbnail, fitThumbnail(dialogBounds, thumbnail.sourceSize))) {
                visibleIds += window.id
            }
        }
        (thumbnails.keys - visibleIds).forEach(::remove)
    }

    override fun close() {
        // Iterates over a copy of the keys because remove mutates the map.
        thumbnails.keys.toList().forEach(::remove)
    }

    private fun remove(windowId: String) {
        // The entry leaves the map first. Unregister failures are ignored.
        thumbnails.remove(windowId)?.let { thumbnail -> runCatching { api?.unregister(thumbnail) } }
    }

    private companion object {
        const val PREVIEW_LEFT_INSET: Int = 9
        const val PREVIEW_TOP_INSET: Int = 7
        const val PREVIEW_WIDTH: Int = 230
        const val PREVIEW_HEIGHT: Int = 128
    }
}
