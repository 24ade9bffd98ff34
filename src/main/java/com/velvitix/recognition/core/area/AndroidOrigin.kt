package com.velvitix.recognition.core.area

import kotlinx.serialization.Serializable

/**
 * `AndroidOrigin` 表示识别范围使用的 App 内相对原点。
 *
 * @property relativeX 相对 X 坐标。
 * @property relativeY 相对 Y 坐标。
 */
@Serializable
data class AndroidOrigin(
    val relativeX: Double,
    val relativeY: Double,
)
