/*
 * Describes the label contract of a detection route and checks that two contracts agree.
 */
package com.velvitix.recognition.core.model

data class DetectionLabelContract(
    val inputMode: DetectionInputMode,
    val labelSetId: String,
    val classOrderDigest: String
) {
    /**
     * Throws IllegalStateException from check on the first mismatch, testing the label set before
     * the class-order digest; inputMode is not compared, so contracts with differing modes still
     * pass.
     */
    fun requireCompatibleWith(
        other: DetectionLabelContract,
        routeName: String
    ) {
        check(labelSetId == other.labelSetId) {
            "$routeName label_set_id mismatch: $labelSetId != ${other.labelSetId}"
        }
        check(classOrderDigest == other.classOrderDigest) {
            "$routeName class_order_digest mismatch: $classOrderDigest != ${other.classOrderDigest}"
        }
    }
}
