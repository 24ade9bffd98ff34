/*
 * Picks the ONNX Runtime flavor from the Windows major version and lists the native library files
 * that the modern runtime ships with.
 */
@file:JvmName("OrtOnnxSessionFactoryKt")

package com.velvitix.recognition.windows.detection.onnx

import com.velvitix.recognition.windows.capture.WindowsSystemProfile

/**
 * For example, major 10 or 11 selects MODERN_DIRECTML, while major 6 selects LEGACY_CPU.
 */
internal fun selectWindowsOrtRuntime(profile: WindowsSystemProfile): WindowsOrtRuntime {
    return if (profile.major >= WINDOWS_10_MAJOR) {
        WindowsOrtRuntime.MODERN_DIRECTML
    } else {
        WindowsOrtRuntime.LEGACY_CPU
    }
}

private const val WINDOWS_10_MAJOR = 10

val MODERN_WINDOWS_ORT_RUNTIME_FILES = listOf(
    "onnxruntime.dll",
    "onnxruntime4j_jni.dll",
    "msvcp140.dll",
    "msvcp140_1.dll",
    "vcruntime140.dll",
    "vcruntime140_1.dll"
)
