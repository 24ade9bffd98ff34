/*
 * Builds the headers attached to API requests: fixed OS, channel-type and Accept values plus
 * product, device, channel and version fields from the supplied metadata, kept in insertion order.
 */
package com.velvitix.windows.app.network

class WindowsRequestMetadataProvider(
    private val value: WindowsRequestMetadata,
) {
    fun headers(): Map<String, String> = linkedMapOf(
        "X-OS-Type" to "windows",
        "X-Product-ID" to value.productId,
        "X-Device-ID" to value.deviceId,
        "X-Channel" to value.channel,
        "X-Channel-Type" to "desktop",
        "X-APP-Version" to value.versionName,
        "X-APP-BuildNumber" to value.versionCode.toString(),
        "User-Agent" to "PokerCopilotWindows/${value.versionName}",
        "Accept" to "application/json",
    )
}
