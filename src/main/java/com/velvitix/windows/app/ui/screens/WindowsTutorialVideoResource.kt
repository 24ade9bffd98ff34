/*
 * Copies a tutorial video bundled on the classpath into a folder under the JVM temp directory and
 * returns that file. The copy is checked against a fixed byte length and SHA-256. If a cached copy
 * already passes the check, extract reuses it. Otherwise it streams the resource into a temporary
 * file in the same folder, verifies it, and moves it into place. sha256 returns uppercase hex to
 * match the stored checksum.
 */
package com.velvitix.windows.app.ui.screens

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

object WindowsTutorialVideoResource {
    const val RESOURCE_PATH: String = "/media/windows-desktop-tutorial.mp4"
    const val COVER_RESOURCE_PATH: String = "/media/windows-desktop-tutorial-cover.png"
    const val EXPECTED_LENGTH: Long = 3_027_321L
    const val EXPECTED_SHA256: String =
        "DF368A2FCC73E70EFE2F31009FB8B748CF9510834924848EE86CD99533B312B9"

    fun extract(): File {
        val cacheDirectory = File(System.getProperty("java.io.tmpdir"), "velvitix-help-media")
        if (!cacheDirectory.isDirectory && !cacheDirectory.mkdirs()) {
            error("Unable to create tutorial video cache directory")
        }
        // The name includes the first 12 hex characters of the expected hash, lowercased, so a
        // different expected hash uses a different cache file.
        val targetFile = File(
            cacheDirectory,
            "windows-desktop-tutorial-${EXPECTED_SHA256.take(12).lowercase()}.mp4",
        )
        // Reuse a previously extracted copy while it still matches the expected size and checksum.
        if (targetFile.isFile &&
            targetFile.length() == EXPECTED_LENGTH &&
            sha256(targetFile) == EXPECTED_SHA256
        ) {
            return targetFile
        }

        // The pending file is created in the cache folder itself, so the final move is only a
        // rename within one directory.
        val pendingFile = File.createTempFile("tutorial-", ".mp4", cacheDirectory)
        try {
            val source = WindowsTutorialVideoResource::class.java.getResourceAsStream(RESOURCE_PATH)
                ?: error("Missing bundled tutorial video: $RESOURCE_PATH")
            source.use { input -> pendingFile.outputStream().use { output -> input.copyTo(output) } }
            // On a mismatch this throws IllegalStateException, and the finally block removes the
            // partial copy.
            check(pendingFile.length() == EXPECTED_LENGTH && sha256(pendingFile) == EXPECTED_SHA256) {
                "Bundled tutorial video failed integrity verification"
            }
            Files.move(pendingFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
            return targetFile
        } finally {
            // After a successful move the pending path no longer exists, so this delete does
            // nothing on success and only cleans up on failure.
            pendingFile.delete()
        }
    }

    internal fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                // read returns -1 at end of stream, which ends the loop. A count of zero just adds
                // nothing to the digest.
                val count = input.read(buffer)
                if (count < 0) {
                    break
                }
                digest.update(buffer, 0, count)
            }
        }
        // %02X pads each byte to two uppercase digits and formats a negative byte such as -1 as
        // FF. The 32 digest bytes therefore give 64 characters in the same form as
        // EXPECTED_SHA256.
        return digest.digest().joinToString(separator = "") { byte -> "%02X".format(byte) }
    }
}
