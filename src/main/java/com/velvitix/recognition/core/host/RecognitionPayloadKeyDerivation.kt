/*
 * Chooses the key scheme: zero-padded or truncated UTF-8 bytes, or the SHA-256 digest.
 */
package com.velvitix.recognition.core.host

enum class RecognitionPayloadKeyDerivation {
    LEGACY_TRUNCATE_32,
    SHA256_V2,
}
