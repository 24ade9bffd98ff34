package com.velvitix.windows.app.credential

import com.velvitix.windows.app.settings.WindowsAppDirectories
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import java.util.Properties

/**
 * Linux stand-in for WindowsCredentialManagerStore, whose original keeps secrets in the Windows
 * Credential Manager through JNA; JNA refuses the stdcall convention on Linux. The Linux profile of
 * pom.xml compiles this file in place of the original. Secrets live in
 * <data root>/credentials.properties, readable and writable only by the user, under the same
 * "service/account" target names; a missing secret reads as null.
 */
class WindowsCredentialManagerStore : WindowsCredentialStore {
    private val file: Path = WindowsAppDirectories.default().root.resolve("credentials.properties")

    override fun read(service: String, account: String): String? = synchronized(LOCK) {
        load().getProperty(targetName(service, account))
    }

    override fun write(service: String, account: String, secret: String) = synchronized(LOCK) {
        val secrets = load()
        secrets.setProperty(targetName(service, account), secret)
        save(secrets)
    }

    override fun delete(service: String, account: String): Boolean = synchronized(LOCK) {
        val secrets = load()
        if (secrets.remove(targetName(service, account)) == null) {
            return false
        }
        save(secrets)
        true
    }

    private fun targetName(
        service: String,
        account: String,
    ): String = "$service/$account"

    private fun load(): Properties = try {
        Properties().apply {
            if (Files.exists(file)) {
                Files.newBufferedReader(file, Charsets.UTF_8).use { load(it) }
            }
        }
    } catch (error: IOException) {
        throw WindowsCredentialException("Credential read failed: ${error.message}", error)
    }

    // The file is written whole under a temporary name created owner-only, then moved over the
    // old one.
    private fun save(secrets: Properties) {
        try {
            Files.createDirectories(file.parent)
            val temporary = Files.createTempFile(
                file.parent,
                "credentials-",
                ".tmp",
                PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")),
            )
            Files.newBufferedWriter(temporary, Charsets.UTF_8).use { secrets.store(it, null) }
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (error: IOException) {
            throw WindowsCredentialException("Credential write failed: ${error.message}", error)
        }
    }

    private companion object {
        val LOCK = Any()
    }
}
