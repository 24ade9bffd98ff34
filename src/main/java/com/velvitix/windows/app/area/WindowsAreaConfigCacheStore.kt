/*
 * Stores encrypted recognition config blobs as one JSON object keyed by each kind's id, in
 * area-config/encrypted-config.json under root. save writes a temporary file and moves it into
 * place, and load maps the ids back to kinds. Both lock the instance, so they never overlap.
 */
package com.velvitix.windows.app.area

import com.velvitix.recognition.core.host.EncryptedRecognitionConfigBlob
import com.velvitix.recognition.core.host.EncryptedRecognitionConfigKind
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

class WindowsAreaConfigCacheStore(
    root: Path,
    private val gson: Gson = Gson()
) {
    private val cacheFile = root.resolve("area-config").resolve("encrypted-config.json")
    /**
     * Keeps the generic map type so Gson decodes the values as blobs, not raw maps.
     */
    private val documentType = object : TypeToken<Map<String, EncryptedRecognitionConfigBlob>>() {}.type

    @Synchronized
    fun load(): Map<EncryptedRecognitionConfigKind, EncryptedRecognitionConfigBlob> {
        if (!Files.isRegularFile(cacheFile)) return emptyMap()
        // Any read or parse error also yields an empty map instead of throwing.
        return runCatching {
            val raw = Files.readString(cacheFile, StandardCharsets.UTF_8)
            val document: Map<String, EncryptedRecognitionConfigBlob>? = gson.fromJson(raw, documentType)
            // Gson gives null for empty input, and keys that match no kind id are skipped.
            document.orEmpty().mapNotNull { (key, value) ->
                EncryptedRecognitionConfigKind.values().firstOrNull { it.id == key }?.let { kind -> kind to value }
            }.toMap()
        }.getOrDefault(emptyMap())
    }

    @Synchronized
    fun save(blobs: Map<EncryptedRecognitionConfigKind, EncryptedRecognitionConfigBlob>) {
        Files.createDirectories(cacheFile.parent)
        // Writing beside the cache and then moving means a failed write leaves the old file
        // intact.
        val temp = cacheFile.resolveSibling(cacheFile.fileName.toString() + ".tmp")
        val document = blobs.mapKeys { (kind, _) -> kind.id }
        Files.writeString(temp, gson.toJson(document), StandardCharsets.UTF_8)
        try {
            Files.move(
                temp,
                cacheFile,
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE
            )
        } catch (e: Throwable) {
            // Fall back to a non-atomic replace if the atomic move fails.
            Files.move(temp, cacheFile, StandardCopyOption.REPLACE_EXISTING)
        }
    }
}
