/*
 * Holds a packed model's label, preprocessing and coordinate contract strings, and turns the label
 * part into a full-frame detection contract.
 */
package com.velvitix.recognition.core.model

data class PackedInferenceContracts(
    val labelSetId: String,
    val classOrderDigest: String,
    val preprocessOutputContract: String,
    val coordinateContract: String,
) {
    /**
     * Only labelSetId and classOrderDigest carry over, and the mode is always FULL_FRAME.
     */
    fun toFullFrameContract(): DetectionLabelContract {
        return DetectionLabelContract(
            DetectionInputMode.FULL_FRAME,
            labelSetId,
            classOrderDigest,
        )
    }
}
