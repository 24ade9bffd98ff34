/*
 * Holds the product, version, device and channel values that identify a client.
 */
package com.velvitix.windows.app.network

data class WindowsRequestMetadata(
    val productId: String,
    val versionName: String,
    val versionCode: Long,
    val deviceId: String,
    val channel: String = "desktop",
)
