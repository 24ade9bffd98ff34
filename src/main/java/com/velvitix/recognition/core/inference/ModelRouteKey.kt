/*
 * Model routes, each paired with its string form.
 */
package com.velvitix.recognition.core.inference

enum class ModelRouteKey(val wireValue: String) {
    PACKED_320("packed_320"),
    PACKED_640("packed_640"),
    FULL_FALLBACK("full_fallback"),
    LEGACY_FULL("legacy_full");

    companion object {
        fun fromWireValue(value: String): ModelRouteKey? {
            // Input is trimmed and matched case-insensitively; unknown text yields null.
            return entries.firstOrNull { it.wireValue.equals(value.trim(), ignoreCase = true) }
        }
    }
}
