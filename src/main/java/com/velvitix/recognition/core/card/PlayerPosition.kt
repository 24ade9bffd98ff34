/*
 * Maps seat positions relative to the dealer to a display label and a lowercase key; fromValue
 * turns the key back into a position.
 */
package com.velvitix.recognition.core.card

enum class PlayerPosition(
    val displayName: String,
    val value: String
) {
    DEALER("自己", "dealer"),
    PREVIOUS("上家", "previous"),
    NEXT("下家", "next"),
    OPPOSITE("对家", "opposite"),
    LEFT1("左▼", "left1"),
    LEFT2("左▲", "left2"),
    RIGHT1("右▼", "right1"),
    RIGHT2("右▲", "right2");

    companion object {
        /**
         * Scans every entry; returns null when no key matches.
         */
        fun fromValue(value: String): PlayerPosition? {
            return PlayerPosition.values().find { it.value == value }
        }
    }
}
