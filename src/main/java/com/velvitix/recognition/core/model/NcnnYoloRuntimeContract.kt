/*
 * Checks whether a detection model spec and a client app version can use the ncnn YOLO runtime.
 * validateModelSpec returns an error code or null, and isSupportedModelSpec turns that into a
 * boolean. isClientVersionSupported compares versions numerically, part by part.
 */
package com.velvitix.recognition.core.model

object NcnnYoloRuntimeContract {
    const val MIN_ANDROID_APP_VERSION = "1.3.6"

    /**
     * Architecture is checked before shape, so only the first failure code comes back.
     */
    fun validateModelSpec(modelSpec: DetectionModelSpec): String? {
        if (modelSpec.architecture != DetectionModelArchitecture.YOLO11) {
            return "unsupported_ncnn_architecture:${modelSpec.architecture.wireValue}"
        }
        // Both sides must be at least 32 and multiples of 32: 640x640 passes, while 640x600 gives
        // ncnn_invalid_input_shape:640x600.
        if (
            modelSpec.inputWidth < 32 ||
            modelSpec.inputHeight < 32 ||
            modelSpec.inputWidth % 32 != 0 ||
            modelSpec.inputHeight % 32 != 0
        ) {
            return "ncnn_invalid_input_shape:${modelSpec.inputWidth}x${modelSpec.inputHeight}"
        }
        return null
    }

    fun isSupportedModelSpec(modelSpec: DetectionModelSpec): Boolean {
        return validateModelSpec(modelSpec) == null
    }

    fun isClientVersionSupported(appVersion: String): Boolean {
        return compareVersion(appVersion, MIN_ANDROID_APP_VERSION) >= 0
    }

    private fun compareVersion(left: String, right: String): Int {
        val leftParts = parseVersionParts(left)
        val rightParts = parseVersionParts(right)
        if (leftParts.isEmpty()) return -1
        val length = maxOf(leftParts.size, rightParts.size)
        for (index in 0 until length) {
            val leftPart = leftParts.getOrElse(index) { 0 }
            val rightPart = rightParts.getOrElse(index) { 0 }
            if (leftPart != rightPart) {
                return leftPart.compareTo(rightPart)
            }
        }
        return 0
    }

    private fun parseVersionParts(value: String): List<Int> {
        // Any run of non-digits splits the string, so 1.3.6-beta gives [1, 3, 6]. Parts too large
        // for Int become 0.
        return value.split(Regex("[^0-9]+"))
            .filter { it.isNotBlank() }
            .map { it.toIntOrNull() ?: 0 }
    }
}
