/*
 * Downloads a release's MSI into a directory, resuming an existing partial file with an HTTP Range
 * request when it can. Bytes stream into a .part file, which must then match the release's size,
 * SHA-256 hash and publisher signature before it is moved onto the final name. An installer
 * already on disk that passes the same checks is returned with no network call. Failed checks come
 * back as Failed results, each marked by whether a later call can resume the partial file.
 */
package com.velvitix.windows.app.update

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

class WindowsMsiUpdateDownloader(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.MINUTES)
        .build(),
    private val signatureVerifier: WindowsArtifactSignatureVerifier = WindowsPowerShellSignatureVerifier()
) {
    suspend fun download(
        release: WindowsUpdateRelease,
        updateDirectory: Path,
        onProgress: (downloaded: Long, total: Long) -> Unit = { _, _ -> }
    ): WindowsMsiDownloadResult = withContext(Dispatchers.IO) {
        // The name must be non-blank, a bare file name with no directory part, and end in .msi in
        // any letter case; "setup.MSI" passes, but "sub/setup.msi" fails because its fileName is
        // only "setup.msi".
        val safeName = release.artifactFileName
            .takeIf { it.isNotBlank() && Path.of(it).fileName.toString() == it && it.lowercase().endsWith(".msi") }
            ?: return@withContext WindowsMsiDownloadResult.Failed("invalid artifact file name", resumable = false)
        Files.createDirectories(updateDirectory)
        val installer = updateDirectory.resolve(safeName)
        val partial = updateDirectory.resolve("$safeName.part")
        // An installer left by an earlier run is reused only if it still passes the size, hash and
        // signature checks; otherwise it is deleted and downloaded again.
        if (Files.exists(installer)) {
            if (verifyCompletedFile(installer, release)) return@withContext WindowsMsiDownloadResult.Ready(installer)
            Files.deleteIfExists(installer)
        }
        var offset = if (Files.exists(partial)) Files.size(partial) else 0L
        // A partial as long as the release or longer leaves no range to resume, so restart.
        if (offset >= release.fileSize) {
            Files.deleteIfExists(partial)
            offset = 0L
        }
        val request = Request.Builder()
            .url(release.downloadUrl)
            .apply { if (offset > 0L) header("Range", "bytes=$offset-") }
            .build()
        val response = runCatching { client.newCall(request).execute() }.getOrNull()
            ?: return@withContext WindowsMsiDownloadResult.Failed("download transport failed", resumable = true)
        response.use {
            if (!it.isSuccessful) {
                return@withContext WindowsMsiDownloadResult.Failed("download HTTP ${it.code}", resumable = true)
            }
            // Appending needs both a nonzero offset and a 206 reply whose Content-Range starts at
            // that offset; with offset 4096 the header must begin "bytes 4096-".
            val append = offset > 0L && it.code == 206
            if (append && !(it.header("Content-Range").orEmpty()).startsWith("bytes $offset-")) {
                return@withContext WindowsMsiDownloadResult.Failed("invalid resume response", resumable = true)
            }
            // A full response to a range request restarts the partial file from scratch.
            if (!append) offset = 0L
            val body = it.body ?: return@withContext WindowsMsiDownloadResult.Failed("download body is empty", resumable = true)
            val options = if (append) arrayOf(StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND)
            else arrayOf(StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)
            Files.newOutputStream(partial, *options).use { output ->
                body.byteStream().use { input ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    // Counting starts at the offset, so a resumed download reports total bytes in
                    // the file, not just the bytes from this response.
                    var downloaded = offset
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        output.write(buffer, 0, count)
                        downloaded += count
                        onProgress(downloaded, release.fileSize)
                    }
                }
            }
        }
        // A wrong size keeps the .part so a later call can resume it, while a hash or signature
        // mismatch deletes it because resuming would keep the bad bytes.
        if (Files.size(partial) != release.fileSize) {
            return@withContext WindowsMsiDownloadResult.Failed("download size mismatch", resumable = true)
        }
        if (!sha256(partial).equals(release.sha256, ignoreCase = true)) {
            Files.deleteIfExists(partial)
            return@withContext WindowsMsiDownloadResult.Failed("download hash mismatch", resumable = false)
        }
        val signature = signatureVerifier.verify(partial, release.publisher)
        if (!signature.valid) {
            Files.deleteIfExists(partial)
            return@withContext WindowsMsiDownloadResult.Failed(signature.reason ?: "signature verification failed", resumable = false)
        }
        moveReplacing(partial, installer)
        WindowsMsiDownloadResult.Ready(installer)
    }

    /**
     * Runs the checks in order of cost, so a size mismatch skips hashing and a hash mismatch skips
     * signature verification.
     */
    private fun verifyCompletedFile(file: Path, release: WindowsUpdateRelease): Boolean =
        Files.size(file) == release.fileSize &&
            sha256(file).equals(release.sha256, ignoreCase = true) &&
            signatureVerifier.verify(file, release.publisher).valid

    /**
     * Tries an atomic rename first and falls back to a plain replacing move when the file system
     * rejects ATOMIC_MOVE.
     */
    private fun moveReplacing(source: Path, target: Path) {
        runCatching { Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING) }
            .getOrElse { Files.move(source, target, StandardCopyOption.REPLACE_EXISTING) }
    }

    private fun sha256(file: Path): String {
        val digest = MessageDigest.getInstance("SHA-256")
        Files.newInputStream(file).use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        // Produces lowercase hex with two digits per byte, 64 characters for SHA-256, which
        // callers compare case-insensitively against the release hash.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
