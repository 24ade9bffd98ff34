/*
 * Pairs a registered DWM thumbnail handle with its queried source size.
 */
package com.velvitix.windows.app.ui.legacy

import com.sun.jna.Pointer

data class DwmThumbnail(
    val handle: Pointer,
    val sourceSize: DwmThumbnailSize,
)
