/*
 * Shared fallback values for preprocess script output: the frame rate used when none or a
 * non-positive one is given, plan type names, and region thresholds.
 */
package com.velvitix.recognition.core.preprocess

object PreprocessLuaOutputDefaults {
    const val PREPROCESS_FPS = 15
    const val PLAN_PACKED = "packed"
    const val PLAN_FULL_FRAME = "full_frame"
    const val PLAN_NO_ACTIVE = "no_active"
    const val PLAN_DROPPED = "dropped"

    const val MIN_REGION_AREA_PX = 400
    const val NATIVE_MIN_REGION_SAMPLE_POINTS = 35
    /**
     * Equals the literal fallback the parser uses when min_region_sample_points is missing.
     */
    const val EFFECTIVE_MIN_REGION_SAMPLE_POINTS = 304
    const val MIN_REGION_SAMPLE_POINTS = 35
    const val STABLE_MIN_SUPPORT_RATIO = 0.4
    const val HORIZONTAL_MERGE_GAP_SAMPLE_POINTS = 8
}
