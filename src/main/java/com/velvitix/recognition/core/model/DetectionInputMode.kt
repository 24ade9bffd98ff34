/*
 * Maps detection input modes to their wire strings and back.
 */
package com.velvitix.recognition.core.model

enum class DetectionInputMode(
    val wireValue: String
) {
    FULL_FRAME("full_frame"),
    PACKED_ROI("packed_roi");

    /**
     * Matching trims the input and ignores case, so " Packed_ROI " yields PACKED_ROI.
     */
    companion object {
        // Unknown values fall back to FULL_FRAME.
        fun fromWireValue(value: String): DetectionInputMode =
            entries.firstOrNull { it.wireValue.equals(value.trim(), ignoreCase = true) }
                ?: FULL_FRAME
    }
}
