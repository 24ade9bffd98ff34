/*
 * Wraps the Windows desktop window manager thumbnail calls through JNA so that a live preview of
 * one window can be shown inside another. register links the two windows and reads the source
 * size, update places the preview in a destination rectangle, and unregister releases it. Any
 * negative native result counts as failure.
 */
package com.velvitix.windows.app.ui.legacy

import com.sun.jna.platform.win32.WinDef
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import java.awt.Rectangle

internal class LegacyDwmThumbnailApi(
    private val native: DwmThumbnailNative = DwmThumbnailNative.INSTANCE,
) {
    fun isCompositionEnabled(): Boolean {
        val enabledRef = IntByReference()
        return native.DwmIsCompositionEnabled(enabledRef) >= 0 && enabledRef.value != 0
    }

    fun register(destination: WinDef.HWND, source: WinDef.HWND): DwmThumbnail? {
        val handleRef = PointerByReference()
        if (native.DwmRegisterThumbnail(destination, source, handleRef) < 0) return null
        val handle = handleRef.value ?: return null
        val sourceSize = DwmThumbnailSize()
        // If the size query fails, the handle is released at once so the registration does not
        // leak.
        if (native.DwmQueryThumbnailSourceSize(handle, sourceSize) < 0) {
            native.DwmUnregisterThumbnail(handle)
            return null
        }
        return DwmThumbnail(handle, sourceSize)
    }

    fun update(thumbnail: DwmThumbnail, destination: Rectangle): Boolean {
        return native.DwmUpdateThumbnailProperties(
            thumbnail.handle,
            createDwmThumbnailProperties(destination),
        ) >= 0
    }

    fun unregister(thumbnail: DwmThumbnail) {
        native.DwmUnregisterThumbnail(thumbnail.handle)
    }
}
