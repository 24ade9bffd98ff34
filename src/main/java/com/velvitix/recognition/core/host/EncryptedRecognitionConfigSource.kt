/*
 * Host contract for fetching encrypted recognition configs, where an implementer supplies only
 * fetchEncryptedConfig and the four kind-specific helpers delegate to it with a fixed kind.
 */
package com.velvitix.recognition.core.host

interface EncryptedRecognitionConfigSource {
    /**
     * A null result is passed straight through by every helper below, so their callers must handle
     * null too.
     */
    suspend fun fetchEncryptedConfig(kind: EncryptedRecognitionConfigKind): EncryptedRecognitionConfigBlob?

    suspend fun fetchDirectionConfig(): EncryptedRecognitionConfigBlob? =
        fetchEncryptedConfig(EncryptedRecognitionConfigKind.DIRECTION)

    suspend fun fetchShowCardConfig(): EncryptedRecognitionConfigBlob? =
        fetchEncryptedConfig(EncryptedRecognitionConfigKind.SHOW_CARD)

    suspend fun fetchOcrAreaConfig(): EncryptedRecognitionConfigBlob? =
        fetchEncryptedConfig(EncryptedRecognitionConfigKind.OCR_AREA)

    suspend fun fetchBlockConfig(): EncryptedRecognitionConfigBlob? =
        fetchEncryptedConfig(EncryptedRecognitionConfigKind.BLOCK)
}
