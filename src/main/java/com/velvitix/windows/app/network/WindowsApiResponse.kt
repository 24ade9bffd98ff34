/*
 * Holds the envelope's business code, message and optional typed data; code defaults to -1.
 */
package com.velvitix.windows.app.network

data class WindowsApiResponse<T>(
    val code: Int = -1,
    val message: String = "",
    val data: T? = null
)
