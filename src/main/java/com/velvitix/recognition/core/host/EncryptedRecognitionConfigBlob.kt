/*
 * Pairs an encrypted config payload string with its version label.
 */
package com.velvitix.recognition.core.host

data class EncryptedRecognitionConfigBlob(
    val encrypted: String,
    val version: String
)
