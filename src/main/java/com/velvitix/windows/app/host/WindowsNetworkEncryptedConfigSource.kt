/*
 * Serves encrypted recognition config by sending each config kind to its own repository fetch. It
 * then copies the encrypted payload and version into the core blob type. When the repository
 * returns null, the result is null.
 */
package com.velvitix.windows.app.host

import com.velvitix.recognition.core.host.EncryptedRecognitionConfigBlob
import com.velvitix.recognition.core.host.EncryptedRecognitionConfigKind
import com.velvitix.recognition.core.host.EncryptedRecognitionConfigSource
import com.velvitix.windows.app.network.config.WindowsConfigRepository

class WindowsNetworkEncryptedConfigSource(
    private val repository: WindowsConfigRepository,
) : EncryptedRecognitionConfigSource {
    /**
     * The when has no else branch, so it must cover every kind. Any new kind needs a branch here
     * before this compiles.
     */
    override suspend fun fetchEncryptedConfig(
        kind: EncryptedRecognitionConfigKind,
    ): EncryptedRecognitionConfigBlob? =
        when (kind) {
            // DIRECTION is read through the general clientConfig call, not a kind-specific one.
            EncryptedRecognitionConfigKind.DIRECTION -> repository.clientConfig()
            EncryptedRecognitionConfigKind.SHOW_CARD -> repository.showCardConfig()
            EncryptedRecognitionConfigKind.OCR_AREA -> repository.ocrAreaConfig()
            EncryptedRecognitionConfigKind.BLOCK -> repository.blockConfig()
        }?.let {
            EncryptedRecognitionConfigBlob(
                encrypted = it.encrypted,
                version = it.version,
            )
        }
}
