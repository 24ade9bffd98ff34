package com.velvitix.recognition.core.preprocess

import com.velvitix.recognition.core.inference.RecognizedCardModel
import kotlin.math.roundToInt

val PackedGeometryBox.centerX: Int get() = (left + right) / 2

val PackedGeometryBox.centerY: Int get() = (top + bottom) / 2

fun PackedGeometryBox.expand(px: Int): PackedGeometryBox =
    PackedGeometryBox(left - px, top - px, right + px, bottom + px)

/**
 * Edges are inclusive here, while intersects is strict, so boxes that only touch do not intersect.
 */
fun PackedGeometryBox.contains(x: Int, y: Int): Boolean =
    x >= left && x <= right && y >= top && y <= bottom

fun PackedGeometryBox.intersects(other: PackedGeometryBox): Boolean =
    left < other.right && right > other.left && top < other.bottom && bottom > other.top

/**
 * Bounds are fractions of the frame: x 0.25 on a 640-px-wide frame gives left 160. Each edge is
 * rounded separately.
 */
fun RecognizedCardModel.toPixelBox(
    frameWidth: Int,
    frameHeight: Int,
): PackedGeometryBox = PackedGeometryBox(
    left = (bounds.x * frameWidth).roundToInt(),
    top = (bounds.y * frameHeight).roundToInt(),
    right = ((bounds.x + bounds.width) * frameWidth).roundToInt(),
    bottom = ((bounds.y + bounds.height) * frameHeight).roundToInt(),
)
