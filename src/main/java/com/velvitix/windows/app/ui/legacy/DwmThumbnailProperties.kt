/*
 * Mirrors the native DWM thumbnail properties struct, so the field order must match the native
 * layout; flags selects which fields DWM applies.
 */
package com.velvitix.windows.app.ui.legacy

import com.sun.jna.Structure
import com.sun.jna.platform.win32.WinDef

@Structure.FieldOrder(
    "flags",
    "destinationRect",
    "sourceRect",
    "opacity",
    "visible",
    "sourceClientAreaOnly",
)
class DwmThumbnailProperties : Structure() {
    @JvmField var flags: Int = 0
    @JvmField var destinationRect: WinDef.RECT = WinDef.RECT()
    @JvmField var sourceRect: WinDef.RECT = WinDef.RECT()
    /**
     * Defaults to fully opaque, 255.
     */
    @JvmField var opacity: Byte = 0xff.toByte()
    @JvmField var visible: Int = 0
    @JvmField var sourceClientAreaOnly: Int = 0
}
