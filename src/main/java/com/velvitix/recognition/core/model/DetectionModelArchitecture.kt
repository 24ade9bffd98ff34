/*
 * Maps wire strings to detector architectures; lookup trims input, ignores case and returns null
 * when nothing matches.
 */
package com.velvitix.recognition.core.model

enum class DetectionModelArchitecture(val wireValue: String) {
    YOLO11("yolo11"),
    YOLO26_E2E("yolo26_e2e");

    companion object {
        fun fromWireValue(value: String): DetectionModelArchitecture? {
            return entries.firstOrNull { it.wireValue.equals(value.trim(), ignoreCase = true) }
        }
    }
}
