/*
 * Error from the native video bridge, carrying the failing stage and optional hresult text.
 */
package com.velvitix.recognition.windows.video

class WindowsMediaFoundationVideoException(
    val stage: String,
    val hresult: String?,
    message: String,
) : IllegalStateException(message)
