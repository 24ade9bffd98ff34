/*
 * Loads a bundled encrypted model from the classpath and decrypts it with AES-GCM under a key
 * derived by PBKDF2 from the passphrase WindowsModelKeyProvider returns. decryptResource reads the
 * bytes and passes them to decrypt, which checks and splits a fixed header, derives the key, and
 * authenticates the resource path as associated data. Passphrase, derived key and ciphertext copy
 * are zeroed once used.
 */
package com.velvitix.windows.app.model

import com.velvitix.recognition.windows.security.WindowsModelKeyProvider
import java.nio.ByteBuffer
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Charsets

object WindowsOnnxModelCrypto {
    /**
     * Eight ASCII bytes that every payload must begin with.
     */
    private val MAGIC = "PCONNX01".toByteArray(Charsets.US_ASCII)
    private const val SALT_SIZE = 16
    private const val NONCE_SIZE = 12
    private const val PBKDF2_ITERATIONS = 250_000

    fun decryptResource(resourcePath: String): ByteArray {
        // A missing resource fails with IllegalStateException; use closes the stream even if
        // reading throws.
        val encrypted = WindowsOnnxModelCrypto::class.java.classLoader
            .getResourceAsStream(resourcePath)
            ?.use { it.readBytes() }
            ?: error("Bundled encrypted ONNX model resource missing: $resourcePath")
        return decrypt(
            encrypted = encrypted,
            resourcePath = resourcePath,
            passphrase = WindowsModelKeyProvider.modelPassphrase(),
        )
    }

    // Payload layout: magic | salt | nonce | AES-GCM ciphertext, with the resource path as AAD.
    internal fun decrypt(
        encrypted: ByteArray,
        resourcePath: String,
        passphrase: CharArray,
    ): ByteArray {
        // Strictly greater: the header is 8+16+12 = 36 bytes, so a 36-byte input fails and at
        // least one ciphertext byte remains for doFinal.
        require(encrypted.size > MAGIC.size + SALT_SIZE + NONCE_SIZE) {
            "Encrypted ONNX payload is too short"
        }
        val buffer = ByteBuffer.wrap(encrypted)
        val magic = ByteArray(MAGIC.size)
        buffer.get(magic)
        require(magic.contentEquals(MAGIC)) { "Encrypted ONNX payload has an invalid header" }
        val salt = ByteArray(SALT_SIZE)
        buffer.get(salt)
        val nonce = ByteArray(NONCE_SIZE)
        buffer.get(nonce)
        val ciphertext = ByteArray(buffer.remaining())
        buffer.get(ciphertext)

        // 256-bit derived key, so AES-256 is used.
        val keySpec = PBEKeySpec(passphrase, salt, PBKDF2_ITERATIONS, 256)
        // Clears the caller's array, which therefore cannot be reused; PBEKeySpec holds its own
        // copy, cleared by clearPassword.
        passphrase.fill('\u0000')
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(keySpec).encoded
        keySpec.clearPassword()
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            // Binds the ciphertext to its path: decrypting under a different resourcePath fails
            // tag verification with AEADBadTagException.
            cipher.updateAAD(resourcePath.toByteArray(Charsets.UTF_8))
            cipher.doFinal(ciphertext)
        } finally {
            // Runs whether doFinal succeeds or throws.
            key.fill(0)
            ciphertext.fill(0)
        }
    }
}
