/*
 * Snapshot of device traits: vendor and model names, SDK level, OS version, supported ABIs and
 * memory class in megabytes, with empty or zero defaults.
 */
package com.velvitix.recognition.core.model

data class ModelDeviceContextDescriptor(
    val manufacturer: String = "",
    val brand: String = "",
    val model: String = "",
    val marketingName: String = "",
    val sdkInt: Int = 0,
    val osVersion: String = "",
    val supportedAbis: List<String> = emptyList(),
    val memoryClassMb: Int = 0
)
