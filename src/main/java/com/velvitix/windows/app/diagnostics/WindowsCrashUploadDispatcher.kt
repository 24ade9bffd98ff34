package com.velvitix.windows.app.diagnostics

import java.nio.file.Files
import java.nio.file.Path

/**
 * Uploads each pending crash report as one ZIP bundle and deletes the report once the upload has
 * succeeded. A failed report stays pending for the next drain.
 */
class WindowsCrashUploadDispatcher(
    private val spoolStore: WindowsCrashSpoolStore,
    private val objectUploader: WindowsDiagnosticObjectUploader,
    private val userIdProvider: () -> String?,
    private val clockMs: () -> Long = System::currentTimeMillis,
) {
    suspend fun drainPendingReports(): List<WindowsCrashUploadOutcome> =
        spoolStore.pendingReports().map { report -> drainOne(report) }

    private suspend fun drainOne(report: Path): WindowsCrashUploadOutcome {
        val reportId = report.fileName.toString()
        var bundle: Path? = null
        return try {
            bundle = spoolStore.buildBundle(report)
            val uid = userIdProvider()?.takeIf { it.isNotBlank() } ?: "unknown_user"
            // The upload time in the file name keeps a retried report from replacing an earlier
            // object.
            val key = objectUploader.objectKey(uid, CRASH_SESSION, reportId, "crash_bundle_${clockMs()}.zip")
            objectUploader.uploadFile(bundle, key, "application/zip")
            spoolStore.deleteReport(report)
            WindowsCrashUploadOutcome(reportId = reportId, success = true, bundleObjectKey = key)
        } catch (error: Exception) {
            WindowsCrashUploadOutcome(
                reportId = reportId,
                success = false,
                errorMessage = (error.message ?: error::class.java.simpleName).take(500),
            )
        } finally {
            // The bundle sits beside the report, so it is removed on both outcomes.
            bundle?.let { runCatching { Files.deleteIfExists(it) } }
        }
    }

    private companion object {
        const val CRASH_SESSION = "crash_reports"
    }
}
