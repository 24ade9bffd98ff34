/*
 * Maps area types to rectangles and carries a player-count mismatch flag.
 */
package com.velvitix.recognition.core.area

data class DirectionAreaMapping(
    val areas: Map<AreaType, CGRectF>,
    val playerCountMismatch: Boolean
)
