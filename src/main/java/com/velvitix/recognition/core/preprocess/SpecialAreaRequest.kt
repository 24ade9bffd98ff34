/*
 * Carries one requested area's type string, source and native-relative rectangle.
 */
package com.velvitix.recognition.core.preprocess

data class SpecialAreaRequest(
    val areaType: String,
    val source: String,
    val area: NativeRelativeRect,
) {
    val isDealerHand: Boolean get() = areaType == "dealer_hand"
    /**
     * Showcard status is membership in the shared type set.
     */
    val isShowcard: Boolean get() = areaType in ActiveRegionAreaTypes.SHOWCARD_TYPES
}
