/*
 * Gives rectangles to exclude in preprocessing, and always returns an empty list.
 */
package com.velvitix.recognition.core.preprocess

object ActiveRegionExclusionPolicy {
    fun excludedRectsForPreprocess(): List<NativeRelativeRect> = emptyList()
}
