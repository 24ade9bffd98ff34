/*
 * Binds the Windows DWM thumbnail functions in dwmapi through JNA: register a thumbnail of one
 * window onto another, set its properties, query the source size and unregister it. Each call
 * returns an HRESULT, where zero means success.
 */
package com.velvitix.windows.app.ui.legacy

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

interface DwmThumbnailNative : StdCallLibrary {
    fun DwmIsCompositionEnabled(enabled: IntByReference): Int

    fun DwmRegisterThumbnail(
        destination: WinDef.HWND,
        source: WinDef.HWND,
        thumbnail: PointerByReference,
    ): Int

    fun DwmUnregisterThumbnail(thumbnail: Pointer): Int

    fun DwmUpdateThumbnailProperties(
        thumbnail: Pointer,
        properties: DwmThumbnailProperties,
    ): Int

    fun DwmQueryThumbnailSourceSize(
        thumbnail: Pointer,
        size: DwmThumbnailSize,
    ): Int

    companion object {
        /**
         * Loads dwmapi when the companion is first used; this throws if the library cannot be
         * loaded.
         */
        val INSTANCE: DwmThumbnailNative = Native.load(
            "dwmapi",
            DwmThumbnailNative::class.java,
            W32APIOptions.DEFAULT_OPTIONS,
        )
    }
}
