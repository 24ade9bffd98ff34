/*
 * Extension helpers that turn position config records into show-card lookups and CGRectF
 * rectangles for AreaConfigAreaMapper.
 */
@file:JvmName("AreaConfigAreaMapperKt")

package com.velvitix.recognition.core.area

/**
 * Each non-null seat maps to its show-card type. Absent seats get no key, so callers filtering by
 * type simply miss them.
 */
fun PlayerPositionConfig.showCardPositions(): Map<AreaType, Position> = buildMap {
    opposite?.let { put(AreaType.OPPOSITE_SHOW_CARD, it) }
    previous?.let { put(AreaType.PREVIOUS_SHOW_CARD, it) }
    next?.let { put(AreaType.NEXT_SHOW_CARD, it) }
    left1?.let { put(AreaType.LEFT1_SHOW_CARD, it) }
    left2?.let { put(AreaType.LEFT2_SHOW_CARD, it) }
    right1?.let { put(AreaType.RIGHT1_SHOW_CARD, it) }
    right2?.let { put(AreaType.RIGHT2_SHOW_CARD, it) }
}

/**
 * Converts each relative field to Float in x, y, width, height order; the three converters below
 * follow the same order.
 */
fun Position.toCGRectF() = CGRectF(
    relativeX.toFloat(),
    relativeY.toFloat(),
    relativeWidth.toFloat(),
    relativeHeight.toFloat()
)

fun DealerPosition.toCGRectF() = CGRectF(
    relativeX.toFloat(),
    relativeY.toFloat(),
    relativeWidth.toFloat(),
    relativeHeight.toFloat()
)

fun BlockPositionRect.toCGRectF() = CGRectF(
    relativeX.toFloat(),
    relativeY.toFloat(),
    relativeWidth.toFloat(),
    relativeHeight.toFloat()
)

fun OcrAreaRect.toCGRectF() = CGRectF(
    relativeX.toFloat(),
    relativeY.toFloat(),
    relativeWidth.toFloat(),
    relativeHeight.toFloat()
)
