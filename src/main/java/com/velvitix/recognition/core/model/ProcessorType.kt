/*
 * Lists inference runtime choices, each pairing a framework with a backend, and derives the GPU
 * flag, framework name and backend name from the constant through exhaustive when branches, so
 * adding a constant forces each branch to be updated.
 */
package com.velvitix.recognition.core.model

enum class ProcessorType {
    MNN_GPU,
    MNN_CPU,
    TFLITE_GPU,
    TFLITE_CPU,
    NCNN_VULKAN,
    NCNN_CPU;

    val isGpu: Boolean
        get() = when (this) {
            MNN_GPU, TFLITE_GPU, NCNN_VULKAN -> true
            MNN_CPU, TFLITE_CPU, NCNN_CPU -> false
        }

    val framework: String
        get() = when (this) {
            MNN_GPU, MNN_CPU -> "MNN"
            TFLITE_GPU, TFLITE_CPU -> "TFLITE"
            NCNN_VULKAN, NCNN_CPU -> "NCNN"
        }

    val backend: String
        get() = when (this) {
            MNN_GPU -> "OPENCL"
            TFLITE_GPU -> "GPU"
            NCNN_VULKAN -> "VULKAN"
            MNN_CPU, TFLITE_CPU, NCNN_CPU -> "CPU"
        }

    companion object {
        /**
         * Matches only the exact, case-sensitive constant name; null, empty or blank input returns
         * null, as does an unknown name such as "mnn_gpu".
         */
        fun fromNameOrNull(name: String?): ProcessorType? {
            if (name.isNullOrBlank()) return null
            return entries.firstOrNull { it.name == name }
        }
    }
}
