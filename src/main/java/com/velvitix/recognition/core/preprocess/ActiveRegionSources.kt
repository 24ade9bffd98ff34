/*
 * Fixed source names for active regions: normal, plus 1fps hand and showcard variants.
 */
package com.velvitix.recognition.core.preprocess

object ActiveRegionSources {
    const val NORMAL: String = "normal_active_region"
    const val HAND_1FPS: String = "hand_active_region_1fps"
    const val SHOWCARD_1FPS: String = "showcard_active_region_1fps"
}
