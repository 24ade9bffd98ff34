/*
 * Lists the encrypted config kinds, each carrying a fixed string id.
 */
package com.velvitix.recognition.core.host

enum class EncryptedRecognitionConfigKind(val id: String) {
    DIRECTION("direction"),
    SHOW_CARD("show_card"),
    OCR_AREA("ocr_area"),
    BLOCK("block")
}
