/*
 * Names the screen areas a configuration can refer to, each tied to a string key.
 */
package com.velvitix.recognition.core.area

enum class AreaType(val value: String) {
    DEALER("dealer"),
    PREVIOUS("previous"),
    NEXT("next"),
    OPPOSITE("opposite"),
    DEALER_HAND("dealerHand"),
    BOTTOM_CARD("bottomCard"),
    OPPOSITE_SHOW_CARD("oppositeShowCard"),
    PREVIOUS_SHOW_CARD("previousShowCard"),
    NEXT_SHOW_CARD("nextShowCard"),
    SHOW_CARD("showCard"),
    /**
     * This is a real entry reachable only by the key "unknown"; fromString gives null, not
     * UNKNOWN, for keys that match nothing.
     */
    UNKNOWN("unknown"),
    LEFT1("left1"),
    LEFT2("left2"),
    RIGHT1("right1"),
    RIGHT2("right2"),
    LEFT1_SHOW_CARD("left1ShowCard"),
    LEFT2_SHOW_CARD("left2ShowCard"),
    RIGHT1_SHOW_CARD("right1ShowCard"),
    RIGHT2_SHOW_CARD("right2ShowCard");

    companion object {
        fun fromString(value: String): AreaType? {
            // The lookup is an exact, case-sensitive scan of all entries: "dealerHand" gives
            // DEALER_HAND, while "DealerHand" gives null.
            return values().firstOrNull { it.value == value }
        }
    }
}
