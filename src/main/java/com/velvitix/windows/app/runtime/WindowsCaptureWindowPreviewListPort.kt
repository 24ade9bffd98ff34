/*
 * Extends window listing with a variant that includes preview thumbnails, plus a lookup for one
 * window.
 */
package com.velvitix.windows.app.runtime

public interface WindowsCaptureWindowPreviewListPort : WindowsCaptureWindowListPort {
    public fun listCaptureWindowsWithPreviews(): List<WindowsCaptureWindowOption>

    /**
     * By default, lists every window with previews and returns the first whose id matches, or
     * null.
     */
    public fun loadCaptureWindowPreview(windowId: String): WindowsCaptureWindowOption? {
        return listCaptureWindowsWithPreviews().firstOrNull { it.id == windowId }
    }
}
