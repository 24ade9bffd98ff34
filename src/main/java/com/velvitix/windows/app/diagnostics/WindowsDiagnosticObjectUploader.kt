/*
 * Declares how a local file is stored as a remote object, and how object keys are built from user,
 * session, segment and file name.
 */
package com.velvitix.windows.app.diagnostics

import java.nio.file.Path

interface WindowsDiagnosticObjectUploader {
    suspend fun uploadFile(file: Path, objectKey: String, contentType: String): String

    fun objectKey(
        userId: String,
        sessionId: String,
        segmentId: String,
        fileName: String,
    ): String
}
