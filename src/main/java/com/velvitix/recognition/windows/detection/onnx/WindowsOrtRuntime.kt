/*
 * Selects which bundled ONNX Runtime native build WindowsOrtNativeLoader extracts and registers.
 */
package com.velvitix.recognition.windows.detection.onnx

internal enum class WindowsOrtRuntime {
    MODERN_DIRECTML,
    LEGACY_CPU
}
