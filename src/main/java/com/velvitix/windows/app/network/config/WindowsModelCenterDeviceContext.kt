/*
 * Describes the host machine as a data record, taking OS name, version and architecture from JVM
 * system properties and filling the rest with fixed desktop values; @SerializedName gives the
 * multi-word fields snake_case JSON keys.
 */
package com.velvitix.windows.app.network.config

import com.google.gson.annotations.SerializedName

/**
 * System properties are read on each construction that omits them; a missing property becomes an
 * empty string, while sdkInt and memoryClassMb default to zero.
 */
data class WindowsModelCenterDeviceContext(
    val manufacturer: String = "Microsoft",
    val brand: String = "Windows",
    val model: String = System.getProperty("os.name").orEmpty(),
    @SerializedName("marketing_name")
    val marketingName: String = "Windows Desktop",
    @SerializedName("sdk_int")
    val sdkInt: Int = 0,
    @SerializedName("os_version")
    val osVersion: String = System.getProperty("os.version").orEmpty(),
    @SerializedName("supported_abis")
    val supportedAbis: List<String> = listOf(System.getProperty("os.arch").orEmpty()),
    @SerializedName("memory_class_mb")
    val memoryClassMb: Int = 0,
)
