/*
 * The enum constant names are the reason codes, so renaming one changes its reported value.
 */
package com.velvitix.recognition.core.inference

/**
 * 被丢弃帧的稳定原因代码。
 */
enum class DroppedFrameReason {
    CADENCE_SKIPPED,
    INFERENCE_BUSY,
    PREPROCESS_FAILED,
    PACKING_FAILED,
    PACKED_MODEL_FAILED,
    FULL_MODEL_FAILED,
    PROCESSOR_MISSING,
    PROCESSOR_NOT_READY,
    PACKED_STRATEGY_MISSING,
    BUSINESS_LUA_UNAVAILABLE,
}
