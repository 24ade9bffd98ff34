/*
 * Holds one window's id and names; title falls back to displayName, and the other fields may be
 * null.
 */
package com.velvitix.windows.app.ui.state

data class WindowsCaptureWindowUiState(
    val id: String,
    val displayName: String,
    val title: String = displayName,
    val processName: String? = null,
    val thumbnailPng: ByteArray? = null,
    val bounds: WindowsCaptureWindowBoundsUiState? = null,
)
