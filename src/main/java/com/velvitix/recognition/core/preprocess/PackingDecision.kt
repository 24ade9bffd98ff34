/*
 * Lists the three possible outcomes of a packing plan, carried in PackingPlanResult.decision.
 */
package com.velvitix.recognition.core.preprocess

enum class PackingDecision {
    PACKED,
    UPGRADE_TO_640,
    FULL_FRAME_FALLBACK
}
