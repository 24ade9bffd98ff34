/*
 * Native width-and-height struct filled by DwmQueryThumbnailSourceSize; the field order matches
 * the native layout.
 */
package com.velvitix.windows.app.ui.legacy

import com.sun.jna.Structure

@Structure.FieldOrder("cx", "cy")
class DwmThumbnailSize(
    @JvmField var cx: Int = 0,
    @JvmField var cy: Int = 0,
) : Structure()
