/*
 * Takes diagnostic segments through their life in the spool store. One segment is written, sealed,
 * uploaded with its index and deleted; the first upload fails with 500, is marked FAILED and
 * retried on the next drain. A second test opens a segment, reopens the store on the same
 * directory as after a restart, and expects the segment recovered as FAILED and still pending.
 */
package com.velvitix.windows.app.diagnostics

import com.google.gson.JsonParser
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class WindowsDiagnosticSpoolStoreTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Its session id and user id form the uploaded object keys, as in `windows/u1/diag_1/…`.
     */
    private val snapshot = WindowsDiagnosticSessionSnapshot(
        sessionId = "diag_1", startedAtMs = 1L, appVersion = "1.2.3", appVersionCode = 3L, buildType = "release", userId = "u1",
    )

    @Test
    fun `a segment is written, sealed, uploaded with its index and deleted`() {
        val spool = WindowsDiagnosticSpoolStore(dir)
        val segment = spool.createSegment(snapshot, "segment_1", reason = "screen_capture", includeVideo = false)
        spool.appendEvent(segment, "session_started", mapOf("trigger" to "screen_capture"))
        // `tryEnqueueEvent` returns true when the event is accepted, and an open segment is not
        // yet pending upload.
        assertTrue(spool.tryEnqueueEvent(segment, "route_pipeline_frame", mapOf("routeKey" to "det", "planType" to "packed")))
        assertTrue(spool.pendingSegments().isEmpty())

        val sealed = spool.sealSegment(segment, "session_stopped")
        assertEquals(WindowsDiagnosticSegmentState.SEALED, sealed.state)
        assertEquals("session_stopped", sealed.segmentReason)
        // Counts the two events recorded before sealing.
        assertEquals(2, sealed.eventCount)
        assertEquals(listOf(segment), spool.pendingSegments())
        // Evidence appended after sealing lands in a new plain file beside the gzip; both are read.
        spool.appendEvent(segment, "diagnostic_events_dropped", mapOf("count" to 1))

        DiagnosticsTestServer(500).use { server ->
            val dispatcher = WindowsDiagnosticUploadDispatcher(spool, server.ossUploader(), { null })
            val failed = runBlocking { dispatcher.drainPendingSegments() }.single()
            assertFalse(failed.success)
            // A failed upload marks the manifest FAILED and leaves the segment pending for the
            // next drain.
            assertEquals(WindowsDiagnosticSegmentState.FAILED, spool.readManifest(segment)?.state)
            val outcome = runBlocking { dispatcher.drainPendingSegments() }.single()
            assertTrue(outcome.success)
            assertEquals("windows/u1/diag_1/segment_1/segment_bundle.zip", outcome.bundleObjectKey)
            assertEquals("windows/u1/diag_1/segment_1/segment_index.json", outcome.metadataObjectKey)
            assertTrue(spool.pendingSegments().isEmpty())
            // Once its segment is uploaded, the whole session directory is removed.
            assertFalse(Files.exists(segment.segmentDir.parent))

            // The index JSON is the last upload, after the bundle.
            val index = JsonParser.parseString(server.uploads.last().body.readUtf8()).asJsonObject
            assertEquals("${server.endpoint}/bucket/${outcome.bundleObjectKey}", index["bundleUrl"].asString)
            // Counts the failed attempt and the successful one.
            assertEquals(2, index["uploadAttempts"].asInt)
            // Route counts come from the `routeKey` of `route_pipeline_frame` events.
            assertEquals(1, index["routeCounts"].asJsonObject["det"].asInt)
        }
    }

    @Test
    fun `a segment left open by a dead process is recovered as failed and pending`() {
        val segment = WindowsDiagnosticSpoolStore(dir).createSegment(snapshot, "segment_2", reason = "screen_capture", includeVideo = true)
        // A new store on the same directory stands for the process after a restart.
        val restarted = WindowsDiagnosticSpoolStore(dir)
        restarted.recoverInterruptedSegments()
        val manifest = restarted.readManifest(segment)!!
        assertEquals(WindowsDiagnosticSegmentState.FAILED, manifest.state)
        assertEquals("recovered_after_process_death", manifest.lastError)
        // The recovered manifest drops the video file name even though the segment was created
        // with video.
        assertEquals(null, manifest.videoFileName)
        assertEquals(listOf("segment_2"), restarted.pendingSegments().map { it.segmentId })
    }
}
