/*
 * Checks an update file's Authenticode signature by running a PowerShell script and turning its
 * three output lines into a WindowsSignatureVerification. The file path reaches the script through
 * an environment variable instead of being spliced into the script text. A result is valid only
 * when the status is Valid, a timestamp certificate is present and the decoded signer subject
 * equals expectedPublisher. A timeout, a nonzero exit code or any exception thrown along the way
 * gives an invalid result with a fixed reason.
 */
package com.velvitix.windows.app.update

import java.nio.file.Path
import java.util.Base64
import java.util.concurrent.TimeUnit

class WindowsPowerShellSignatureVerifier(
    private val processTimeoutSeconds: Long = 30,
) : WindowsArtifactSignatureVerifier {
    override fun verify(
        file: Path,
        expectedPublisher: String,
    ): WindowsSignatureVerification =
        runCatching {
            // Prints three lines: signature status, Base64 of the signer subject (or empty), timestamp presence
            val script = """
                ${'$'}s = Get-AuthenticodeSignature -LiteralPath ${'$'}env:VELVITIX_UPDATE_FILE
                Write-Output ([string]${'$'}s.Status)
                if (${'$'}null -eq ${'$'}s.SignerCertificate) {
                    Write-Output ''
                } else {
                    Write-Output ([Convert]::ToBase64String([Text.Encoding]::UTF8.GetBytes(${'$'}s.SignerCertificate.Subject)))
                }
                Write-Output ([string](${'$'}null -ne ${'$'}s.TimeStamperCertificate))
            """.trimIndent()
            val process = ProcessBuilder(
                "powershell.exe", "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass", "-Command", script,
            )
                .redirectErrorStream(true)
                .also { processBuilder ->
                    processBuilder.environment()["VELVITIX_UPDATE_FILE"] = file.toAbsolutePath().toString()
                }
                .start()
            // The output is read only after the process ends, so on timeout the process is killed
            // and the method returns without parsing anything.
            if (!process.waitFor(processTimeoutSeconds, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                return WindowsSignatureVerification(
                    valid = false,
                    reason = "signature verification timed out",
                )
            }
            // Stderr is merged into this stream, so PowerShell error text can shift the expected
            // line positions.
            val lines = process.inputStream.bufferedReader().useLines { it.toList() }
            if (process.exitValue() != 0) {
                return WindowsSignatureVerification(
                    valid = false,
                    reason = "signature verification process failed",
                )
            }
            val status = lines.getOrNull(0).orEmpty().trim()
            // The subject is Base64-encoded so that it arrives on one line, and a decode failure
            // leaves publisher null, which then never matches expectedPublisher.
            val publisher = lines.getOrNull(1)
                ?.trim()
                ?.takeIf(String::isNotEmpty)
                ?.let { encoded -> runCatching { String(Base64.getDecoder().decode(encoded), Charsets.UTF_8) }.getOrNull() }
            // PowerShell prints booleans as True or False.
            val hasTimestamp = lines.getOrNull(2).orEmpty().trim().equals("True", ignoreCase = true)
            // Checks run in order and the first failure gives the reason, so a NotSigned file
            // reports "signature is NotSigned" even when the publisher matches.
            when {
                status != "Valid" ->
                    WindowsSignatureVerification(false, publisher, "signature is $status")
                !hasTimestamp ->
                    WindowsSignatureVerification(false, publisher, "trusted timestamp is missing")
                // This compares the whole subject string exactly and case-sensitively, for example
                // "CN=X, O=Y".
                publisher != expectedPublisher ->
                    WindowsSignatureVerification(false, publisher, "publisher mismatch")
                else -> WindowsSignatureVerification(true, publisher)
            }
        }.getOrElse {
            // This also covers startup failures, such as powershell.exe being absent.
            WindowsSignatureVerification(
                valid = false,
                reason = "signature verification unavailable",
            )
        }
}
