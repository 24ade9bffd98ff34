/*
 * Takes one crash spool through recovery, report preparation and upload. An orphaned marker, a
 * native dump and an unhandled exception become three pending reports, and a desktop session's
 * dump is moved to a local folder instead. The dispatcher then uploads them to the test server,
 * where the first upload returns 500. The failed report stays pending until a second drain, after
 * which nothing, including any temporary zip, is left.
 */
package com.velvitix.windows.app.diagnostics

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class WindowsCrashUploadTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `recovered marker, dump and exception become pending reports that the dispatcher uploads and deletes`() {
        val diagnostics = Files.createDirectories(dir.resolve("diagnostics"))
        Files.writeString(diagnostics.resolve("events.jsonl"), "{\"name\":\"last\"}\n")
        // `isProcessAlive` returning false makes every marker look orphaned, and the evidence
        // collectors are stubbed so the outcome is deterministic.
        val spool = WindowsCrashSpoolStore(
            root = dir.resolve("crashes"),
            diagnosticsDir = diagnostics,
            isProcessAlive = { false },
            systemCrashEvidenceCollector = { _, _ -> null },
            applicationCrashEvidenceCollector = { pid, _, _ -> mapOf("processId" to pid) },
        )
        val marker = spool.beginProcess(4242)
        spool.updateActiveMarker(marker, mapOf("stage" to "capture_running"))
        Files.createDirectories(spool.nativeDatabaseDirectory.resolve("reports"))
        Files.writeString(spool.nativeDatabaseDirectory.resolve("reports/a.dmp"), "MDMP")
        // A desktop session that ended before its window appeared keeps its dump only locally.
        val desktop = Files.createDirectories(spool.desktopCrashDatabase(UUID.randomUUID()))
        Files.writeString(desktop.resolve("b.dmp"), "MDMP")
        // The desktop crash directory is backdated 120000 ms before `recoverAtStartup`, which is
        // expected to move its dump into `startup-dumps`.
        Files.setLastModifiedTime(desktop, FileTime.fromMillis(System.currentTimeMillis() - 120_000))

        // Recovering the marker deletes it and creates a report holding `process.json` with the
        // last stage, plus the application crash evidence.
        val fromMarker = spool.recoverOrphanedMarkers().single()
        assertFalse(Files.exists(marker))
        assertTrue("capture_running" in Files.readString(fromMarker.resolve("process.json")))
        assertTrue(Files.exists(fromMarker.resolve("application-crash.json")))
        assertEquals("a.dmp", Files.list(spool.recoverNativeCrashArtifacts().single()).use { files ->
            files.map { it.fileName.toString() }.filter { it.endsWith(".dmp") }.findFirst().get()
        })
        spool.recoverAtStartup()
        assertTrue(Files.exists(diagnostics.resolve("startup-dumps/b.dmp")))
        assertFalse(Files.exists(desktop))
        // The token value in the exception message is masked in the saved stack trace.
        val thrown = spool.recordUnhandledException(Thread.currentThread(), IllegalStateException("token=abc"), null)
        assertTrue(Files.readString(thrown.resolve("stacktrace.txt")).startsWith("java.lang.IllegalStateException: token=***"))
        // Preparation copies the tail of the diagnostics events into each report as
        // `events-tail.jsonl`.
        spool.prepareForUpload()
        assertTrue(Files.exists(fromMarker.resolve("events-tail.jsonl")))
        assertEquals(3, spool.pendingReports().size)

        DiagnosticsTestServer(500).use { server ->
            val dispatcher = WindowsCrashUploadDispatcher(spool, server.ossUploader(), { "u1" }, { 7L })
            val first = runBlocking { dispatcher.drainPendingReports() }
            // Only the first upload got 500, so only the first report failed and stays pending.
            assertEquals(listOf(false, true, true), first.map { it.success })
            assertEquals(listOf(first[0].reportId), spool.pendingReports().map { it.fileName.toString() })
            assertEquals(listOf(true), runBlocking { dispatcher.drainPendingReports() }.map { it.success })
            assertTrue(spool.pendingReports().isEmpty())
            assertTrue(Files.list(spool.root).use { entries -> entries.noneMatch { it.toString().endsWith(".zip.tmp") } })

            val put = server.uploads.last()
            assertEquals("PUT", put.method)
            assertEquals("/bucket/windows/u1/crash_reports/${first[0].reportId}/crash_bundle_7.zip", put.path)
            assertEquals("sts-token", put.getHeader("x-oss-security-token"))
            // OSS-style signature header of the form "OSS accessKeyId:signature", using the STS
            // key "ak".
            assertTrue(put.getHeader("Authorization")!!.startsWith("OSS ak:"))
            assertEquals("application/zip", put.getHeader("Content-Type"))
            // The body starts with the zip signature "PK".
            assertEquals("PK", put.body.readUtf8(2))
        }
    }
}
