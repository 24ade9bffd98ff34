/*
 * Keeps one random UUID as the device id in root/device-id, creating it on the first call and
 * returning the stored value afterwards.
 */
package com.velvitix.windows.app.settings

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID

class WindowsDeviceIdentityStore(private val root: Path) {
    /**
     * LOCK is shared by every instance, so concurrent calls cannot both write a new id. A missing
     * or blank file gets a fresh UUID.
     */
    fun loadOrCreate(): String = synchronized(LOCK) {
        read()?.let { return it }
        Files.createDirectories(root)
        UUID.randomUUID().toString().also { Files.writeString(file, it, StandardCharsets.UTF_8) }
    }

    private fun read(): String? {
        if (!Files.exists(file)) return null
        val value = Files.readString(file, StandardCharsets.UTF_8).trim()
        return value.takeIf(String::isNotBlank)
    }

    private val file = root.resolve("device-id")
    private companion object { val LOCK = Any() }
}
