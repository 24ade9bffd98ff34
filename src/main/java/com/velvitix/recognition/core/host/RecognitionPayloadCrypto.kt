/*
 * Decrypts a Base64 AES-GCM payload into a UTF-8 string. The payload's optional version prefix
 * selects how deriveKey turns the secret into a 32-byte AES key. decryptAesGcm removes the prefix,
 * decodes the rest, splits the nonce from the ciphertext, gets the key from deriveKey and decrypts
 * with the nonce.
 */
package com.velvitix.recognition.core.host

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Base64

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object RecognitionPayloadCrypto {
    fun decryptAesGcm(secret: String, encryptedPayload: String): String {
        // Only payloads carrying the prefix use the SHA-256 key; payloads without it fall back to
        // the truncated or padded key.
        val hasSha256Prefix = encryptedPayload.startsWith(SHA256_V2_PREFIX)
        val base64Payload = if (hasSha256Prefix) {
            encryptedPayload.removePrefix(SHA256_V2_PREFIX)
        } else {
            encryptedPayload
        }

        // Layout: 12-byte nonce, then ciphertext with the 16-byte GCM tag appended.
        val decoded = Base64.getMimeDecoder().decode(base64Payload)
        // Needs at least one ciphertext byte beyond nonce and tag: 28 decoded bytes fail, 29 pass.
        require(decoded.size > NONCE_SIZE + TAG_SIZE) {
            "encrypted payload too short: ${decoded.size} bytes"
        }

        val nonce = decoded.copyOfRange(0, NONCE_SIZE)
        val cipherText = decoded.copyOfRange(NONCE_SIZE, decoded.size)
        val key = deriveKey(
            secret = secret,
            derivation = if (hasSha256Prefix) {
                RecognitionPayloadKeyDerivation.SHA256_V2
            } else {
                RecognitionPayloadKeyDerivation.LEGACY_TRUNCATE_32
            },
        )
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(key, "AES"),
            GCMParameterSpec(TAG_SIZE * 8, nonce),
        )
        // doFinal checks the GCM tag and throws instead of returning text when the key, nonce or
        // data do not match.
        return String(cipher.doFinal(cipherText), StandardCharsets.UTF_8)
    }

    fun deriveKey(
        secret: String,
        derivation: RecognitionPayloadKeyDerivation,
    ): ByteArray {
        val secretBytes = when (derivation) {
            RecognitionPayloadKeyDerivation.LEGACY_TRUNCATE_32 -> {
                val source = secret.toByteArray(StandardCharsets.UTF_8)
                when {
                    // A 40-byte secret keeps its first 32 bytes; a 10-byte secret gets 22 zero
                    // bytes appended.
                    source.size > KEY_SIZE -> source.copyOf(KEY_SIZE)
                    source.size < KEY_SIZE -> source + ByteArray(KEY_SIZE - source.size)
                    else -> source
                }
            }
            RecognitionPayloadKeyDerivation.SHA256_V2 -> {
                // SHA-256 always yields 32 bytes, so the key size fits AES-256 whatever the
                // secret's length.
                MessageDigest.getInstance("SHA-256").digest(secret.toByteArray(StandardCharsets.UTF_8))
            }
        }
        return secretBytes
    }

    private const val NONCE_SIZE = 12
    private const val TAG_SIZE = 16
    private const val KEY_SIZE = 32
    private const val SHA256_V2_PREFIX = "aesgcm-sha256-v2:"
}
