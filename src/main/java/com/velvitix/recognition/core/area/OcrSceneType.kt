/*
 * Lists the OCR scene kinds, serialized by name through kotlinx.
 */
package com.velvitix.recognition.core.area

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class OcrSceneType(val value: String) {
    /**
     * The SerialName sets the serialized text, which matches the value field.
     */
    @SerialName("gong")
    GONG("gong"),

    @SerialName("liang_pai")
    LIANG_PAI("liang_pai"),
}
