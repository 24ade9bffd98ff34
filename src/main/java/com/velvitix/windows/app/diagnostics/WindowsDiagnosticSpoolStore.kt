/*
 * Keeps diagnostic segments on disk as one directory per session and segment, each holding a JSON
 * manifest, a session snapshot, NDJSON event and Lua-log streams, model-input images and an
 * optional video. Callers either append events directly or enqueue events and Lua logs into
 * bounded queues, which two daemon writer threads drain; image samples go through a single-thread
 * executor gated by a semaphore. Every manifest change is a read-modify-write under one lock, and
 * the manifest state (open, sealed, uploading, uploaded, failed) decides what is offered for
 * upload and what retention may delete. Sealing and bundling first flush the queues through
 * barrier items, then gzip the streams and, for bundling, zip the segment directory.
 */
package com.velvitix.windows.app.diagnostics

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.SequenceInputStream
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import kotlin.math.min

/**
 * Local spool of diagnostic segments: events, Lua logs, model-input samples and
 * optional video, bundled into a ZIP for upload and pruned by count, size and age.
 */
class WindowsDiagnosticSpoolStore(
    diagnosticsDir: Path,
    private val eventQueueCapacity: Int = 512,
    private val luaLogQueueCapacity: Int = 1024,
    modelInputQueueCapacity: Int = 1,
    private val maxRetainedSegments: Int = DEFAULT_MAX_RETAINED_SEGMENTS,
    private val maxRetainedBytes: Long = DEFAULT_MAX_RETAINED_BYTES,
    private val maxRetentionAgeMs: Long = DEFAULT_MAX_RETENTION_AGE_MS,
    private val clockMs: () -> Long = { System.currentTimeMillis() },
    private val gson: Gson = Gson()
) {
    // Layout below this root is <sessionId>/<segmentId>/; descriptors() relies on exactly these
    // two directory levels.
    val root: Path = diagnosticsDir.resolve("diagnostic_spool")
    // Guards every manifest read-modify-write and segment creation, so the writer threads, the
    // model-input executor and callers cannot lose each other's counter increments.
    private val manifestLock = Any()
    // Serializes whole retention passes, so two prunes never pick and delete the same segments at
    // once.
    private val retentionLock = Any()
    // Held around each events.ndjson append so lines from the event writer thread and direct
    // appendEvent callers never interleave.
    private val eventFileLock = Any()
    private val luaLogFileLock = Any()
    // Capacity is forced to at least 1, because ArrayBlockingQueue rejects a zero capacity; the
    // same applies to the Lua-log queue and the semaphore below.
    private val eventQueue =
        ArrayBlockingQueue<EventWrite>(eventQueueCapacity.coerceAtLeast(1))
    private val luaLogQueue =
        ArrayBlockingQueue<LuaLogWrite>(luaLogQueueCapacity.coerceAtLeast(1))
    // Reset to 0 at each flush, when its value is written as a drop event into the flushed
    // segment; totalDroppedEvents below is never reset.
    private val droppedEvents = AtomicLong()
    private val totalDroppedEvents = AtomicLong()
    // Like droppedEvents, droppedLuaLogs and droppedModelInputs are reset by getAndSet(0) in
    // flushQueuedWrites.
    private val droppedLuaLogs = AtomicLong()
    private val droppedModelInputs = AtomicLong()
    // One permit per model-input write that is queued or running; with the default capacity of 1,
    // a second sample arriving while one is still pending is dropped.
    private val modelInputPermits = Semaphore(modelInputQueueCapacity.coerceAtLeast(1))
    // A single thread, so model-input images are encoded one at a time, in submission order.
    private val modelInputExecutor: ExecutorService =
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "windows-diagnostic-model-input-writer").apply { isDaemon = true }
        }
    // Futures of submitted image writes, guarded by its own monitor; buildBundle drains and waits
    // on them so the images are on disk before zipping.
    private val pendingModelInputs = mutableListOf<Future<*>>()

    // Pruning runs before the writer threads start, so it only sees segments left from earlier
    // runs.
    init {
        require(maxRetainedSegments > 0)
        require(maxRetainedBytes > 0)
        require(maxRetentionAgeMs > 0)
        Files.createDirectories(root)
        pruneRetainedSegments()
        startEventWriter()
        startLuaLogWriter()
    }

    // Runs entirely under manifestLock, so no manifest update can observe the segment before its
    // manifest exists; an existing segment directory with the same ids is reused and its manifest
    // rewritten.
    fun createSegment(
        snapshot: WindowsDiagnosticSessionSnapshot,
        segmentId: String,
        reason: String,
        includeVideo: Boolean
    ): WindowsDiagnosticSegmentDescriptor =
        synchronized(manifestLock) {
            val segmentDir = root.resolve(snapshot.sessionId).resolve(segmentId)
            val framesDir = segmentDir.resolve(FRAMES_DIR)
            val modelInputsDir = segmentDir.resolve(MODEL_INPUTS_DIR)
            val videoDir = segmentDir.resolve(VIDEO_DIR)
            Files.createDirectories(framesDir)
            Files.createDirectories(modelInputsDir)
            // The video directory is only created on request, but videoDir and videoFile are set
            // in the descriptor either way.
            if (includeVideo) Files.createDirectories(videoDir)

            val segment = WindowsDiagnosticSegmentDescriptor(
                sessionId = snapshot.sessionId,
                segmentId = segmentId,
                segmentDir = segmentDir,
                manifestPath = segmentDir.resolve(MANIFEST_FILE),
                sessionPath = segmentDir.resolve(SESSION_FILE),
                eventsPath = segmentDir.resolve(EVENTS_FILE),
                framesDir = framesDir,
                modelInputsDir = modelInputsDir,
                videoDir = videoDir,
                videoFile = videoDir.resolve(VIDEO_FILE),
                createdAtMs = clockMs()
            )
            // The session snapshot is written atomically, just as the manifest is.
            writeJsonAtomic(segment.sessionPath, snapshot)
            // An empty events file exists from the start, so event reads find a file even before
            // the first event is written.
            if (!Files.exists(segment.eventsPath)) {
                Files.createFile(segment.eventsPath)
            }
            writeManifest(
                segment,
                WindowsDiagnosticManifest(
                    sessionId = snapshot.sessionId,
                    segmentId = segmentId,
                    createdAtMs = segment.createdAtMs,
                    updatedAtMs = segment.createdAtMs,
                    videoFileName = if (includeVideo) "video/$VIDEO_FILE" else null,
                    segmentReason = reason
                )
            )
            segment
        }

    // Writes synchronously on the caller's thread and is also what the event writer thread runs
    // for queued events; it throws if the segment's manifest is missing or unreadable, because
    // updateManifest does.
    fun appendEvent(
        segment: WindowsDiagnosticSegmentDescriptor,
        type: String,
        payload: Map<String, Any?>
    ) {
        // One clock read serves both the envelope timestamp and the manifest's updatedAtMs, so the
        // two always agree.
        val now = clockMs()
        val envelope = linkedMapOf<String, Any?>(
            "schemaVersion" to 1,
            "sessionId" to segment.sessionId,
            "segmentId" to segment.segmentId,
            "eventId" to UUID.randomUUID().toString(),
            "type" to type,
            "timestampMs" to now,
            "payload" to payload
        )
        synchronized(eventFileLock) {
            Files.createDirectories(segment.eventsPath.parent)
            // One JSON object per line, appended; each call opens and closes the file, so nothing
            // stays open between events.
            Files.writeString(
                segment.eventsPath,
                gson.toJson(envelope) + "\n",
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.APPEND
            )
        }
        // The file append and the manifest update take different locks, so a reader can briefly
        // see an event line before eventCount includes it.
        updateManifest(segment) { manifest ->
            manifest.copy(
                updatedAtMs = now,
                eventCount = manifest.eventCount + 1,
                lastFrameAtMs = (payload["timestampMs"] as? Number)?.toLong() ?: manifest.lastFrameAtMs
            )
        }
    }

    fun tryEnqueueEvent(
        segment: WindowsDiagnosticSegmentDescriptor,
        type: String,
        payload: Map<String, Any?>
    ): Boolean {
        // offer never blocks; when the queue is full the event is lost and only counted, and the
        // count is later written as a diagnostic_events_dropped event during the next flush.
        val accepted = eventQueue.offer(EventWrite.Event(segment, type, payload))
        if (!accepted) {
            droppedEvents.incrementAndGet()
            totalDroppedEvents.incrementAndGet()
        }
        return accepted
    }

    /** Process-lifetime counter never reset after segment evidence flushes. */
    fun totalDroppedEventCount(): Long = totalDroppedEvents.get()

    /** Snapshot of queued diagnostic drops without mutating flush-reset queue counters. */
    fun dropSnapshot(): Map<String, Long> = mapOf(
        "diagnostic_event_drop_count" to totalDroppedEvents.get(),
        "diagnostic_lua_drop_count" to droppedLuaLogs.get(),
        "diagnostic_model_input_drop_count" to droppedModelInputs.get()
    )

    /**
     * Lua logs have their own bounded queue; when it is full the log is
     * dropped and counted instead of blocking the caller.
     */
    fun tryEnqueueLuaLog(
        segment: WindowsDiagnosticSegmentDescriptor,
        timestampMs: Long,
        level: String,
        source: String,
        message: String
    ): Boolean {
        // Same non-blocking offer as for events; the drop count is recorded at the next flush as
        // diagnostic_lua_logs_dropped.
        val accepted = luaLogQueue.offer(
            LuaLogWrite.Log(segment, timestampMs, level, source, message)
        )
        if (!accepted) droppedLuaLogs.incrementAndGet()
        return accepted
    }

    // The sample descriptor is returned before the file exists, with sizeBytes 0. null means the
    // sample was dropped and counted.
    fun saveModelInputAsync(
        segment: WindowsDiagnosticSegmentDescriptor,
        imageWidth: Int,
        imageHeight: Int,
        frameIndex: Long,
        routeKey: String,
        imageProvider: () -> BufferedImage
    ): WindowsDiagnosticModelInputSample? {
        // Only the route key full_fallback, in any letter case, selects the JPEG path and is
        // exempt from the pixel limit.
        val fullFallback = routeKey.equals("full_fallback", ignoreCase = true)
        // The permit is requested last, so the size checks reject first without taking one. For
        // example, 640x640 is 409600 pixels and passes, while 641x640 is 410240 and is dropped
        // unless the route is full_fallback.
        if (
            imageWidth <= 0 ||
            imageHeight <= 0 ||
            !fullFallback &&
            imageWidth.toLong() * imageHeight > MAX_MODEL_INPUT_PIXELS ||
            !modelInputPermits.tryAcquire()
        ) {
            droppedModelInputs.incrementAndGet()
            return null
        }
        // Any character outside letters, digits, underscore, dot and dash becomes an underscore,
        // e.g. "a/b c" becomes "a_b_c", so the route key cannot add path segments.
        val safeRoute = routeKey.replace(Regex("[^A-Za-z0-9_.-]"), "_")
        val extension = if (fullFallback) "jpg" else "png"
        // For example, frame 42 on route "roi" is saved as 42_roi.png; a repeated frame index and
        // route overwrites the earlier file.
        val fileName = "${frameIndex}_$safeRoute.$extension"
        val target = segment.modelInputsDir.resolve(fileName)
        val sample = WindowsDiagnosticModelInputSample(
            fileName = fileName,
            relativePath = "$MODEL_INPUTS_DIR/$fileName",
            mimeType = if (fullFallback) "image/jpeg" else "image/png",
            // Full fallback samples are rescaled onto a fixed canvas; other
            // routes keep their native size.
            imageWidth = if (fullFallback) FULL_FALLBACK_WIDTH else imageWidth,
            imageHeight = if (fullFallback) FULL_FALLBACK_HEIGHT else imageHeight,
            sizeBytes = 0,
            frameIndex = frameIndex,
            routeKey = routeKey
        )
        val future = try {
            modelInputExecutor.submit {
                try {
                    Files.createDirectories(target.parent)
                    // The image is produced on the executor thread, not the caller's, so the
                    // provider must be safe to call from another thread.
                    val image = imageProvider()
                    if (fullFallback) {
                        writeFullFallbackSample(image, target)
                    } else if (!ImageIO.write(image, "png", target.toFile())) {
                        throw IllegalStateException("png_encoder_unavailable")
                    }
                    // sampledFrameCount counts only images that were fully written; failed writes
                    // never reach this line.
                    updateManifest(segment) { manifest ->
                        manifest.copy(sampledFrameCount = manifest.sampledFrameCount + 1)
                    }
                } catch (error: Exception) {
                    // A partial file is removed and the sample is counted as dropped; rethrowing
                    // leaves the exception in the future, where flushQueuedWrites ignores it.
                    Files.deleteIfExists(target)
                    droppedModelInputs.incrementAndGet()
                    throw error
                } finally {
                    // The permit is released whether the write succeeds or fails, which frees the
                    // slot for the next sample.
                    modelInputPermits.release()
                }
            }
        } catch (error: RuntimeException) {
            // Reached when submit itself throws, such as after the executor rejects the task; the
            // task never ran, so its permit is returned here.
            modelInputPermits.release()
            droppedModelInputs.incrementAndGet()
            return null
        }
        // Only tasks that were accepted are tracked, so buildBundle waits on real writes only.
        synchronized(pendingModelInputs) { pendingModelInputs.add(future) }
        return sample
    }

    /**
     * Scales the full frame without distortion onto a black 1280x640 canvas
     * and writes it as a JPEG.
     */
    private fun writeFullFallbackSample(source: BufferedImage, target: Path) {
        // An RGB image without alpha is used because it is encoded as JPEG.
        val canvas = BufferedImage(
            FULL_FALLBACK_WIDTH,
            FULL_FALLBACK_HEIGHT,
            BufferedImage.TYPE_INT_RGB
        )
        val graphics = canvas.createGraphics()
        try {
            graphics.color = Color.BLACK
            graphics.fillRect(0, 0, canvas.width, canvas.height)
            graphics.setRenderingHint(
                RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR
            )
            // The smaller ratio fits both dimensions and also enlarges small frames. For example,
            // 640x640 gives min(2.0, 1.0) = 1.0, so the image is drawn at 640x640 at x offset
            // (1280 - 640) / 2 = 320 and y offset 0.
            val scale = min(
                canvas.width.toDouble() / source.width,
                canvas.height.toDouble() / source.height
            )
            // At least 1 pixel on each side, so very elongated sources still draw something.
            val scaledWidth = (source.width * scale).toInt().coerceAtLeast(1)
            val scaledHeight = (source.height * scale).toInt().coerceAtLeast(1)
            graphics.drawImage(
                source,
                (canvas.width - scaledWidth) / 2,
                (canvas.height - scaledHeight) / 2,
                scaledWidth,
                scaledHeight,
                null
            )
        } finally {
            graphics.dispose()
        }
        // Takes the first registered JPEG writer; next() throws when no writer is registered, and
        // that exception reaches the executor task's catch block.
        val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
        try {
            ImageIO.createImageOutputStream(target.toFile()).use { outputStream ->
                writer.output = outputStream
                val parameters = writer.defaultWriteParam
                // Explicit mode is needed before setting a quality; 0.85 is the quality value
                // passed to the encoder.
                parameters.compressionMode = ImageWriteParam.MODE_EXPLICIT
                parameters.compressionQuality = 0.85f
                writer.write(
                    null,
                    IIOImage(canvas, null, null),
                    parameters
                )
            }
        } finally {
            // The writer and the canvas are released even when encoding throws.
            writer.dispose()
            canvas.flush()
        }
    }

    fun appendVideoStarted(segment: WindowsDiagnosticSegmentDescriptor, reason: String) {
        // Records fixed settings for the video: 10 fps, 1,200,000 bitrate, maximum short edge of
        // 720 and the media_foundation backend, together with the caller's reason.
        appendEvent(
            segment,
            "video_segment_started",
            mapOf(
                "reason" to reason,
                "videoFile" to "segment.mp4",
                "backend" to "media_foundation",
                "fps" to 10,
                "bitrate" to 1_200_000,
                "maxShortEdge" to 720
            )
        )
    }

    fun appendVideoStopped(
        segment: WindowsDiagnosticSegmentDescriptor,
        reason: String,
        details: Map<String, Any?> = emptyMap()
    ) {
        // A missing or unreadable video file is reported as 0 bytes instead of failing the event.
        val videoSize = runCatching { Files.size(segment.videoFile) }.getOrDefault(0L)
        // The details map is added last, so any of its keys, such as reason, override the fixed
        // entries.
        appendEvent(
            segment,
            "video_segment_stopped",
            linkedMapOf<String, Any?>(
                "reason" to reason,
                "filePath" to segment.videoFile.toAbsolutePath().toString(),
                "exists" to Files.exists(segment.videoFile),
                "sizeBytes" to videoSize
            ).apply { putAll(details) }
        )
    }

    // Model-input writes are not awaited here; buildBundle waits for them later.
    fun sealSegment(
        segment: WindowsDiagnosticSegmentDescriptor,
        reason: String
    ): WindowsDiagnosticManifest {
        flushQueuedWrites(segment, includeModelInputs = false)
        val now = clockMs()
        // The manifest turns SEALED before compression, so a crash during gzip still leaves a
        // sealed segment that buildBundle can compress again.
        val manifest = updateManifest(segment) { current ->
            current.copy(
                state = WindowsDiagnosticSegmentState.SEALED,
                sealedAtMs = now,
                updatedAtMs = now,
                segmentReason = reason
            )
        }
        // After this, events.ndjson is gone; any later appendEvent starts a new plain file next to
        // the .gz, which gzipIfNeeded then leaves alone because the .gz already exists.
        gzipIfNeeded(segment.eventsPath, segment.segmentDir.resolve(EVENTS_GZ_FILE))
        gzipIfNeeded(segment.segmentDir.resolve(LUA_LOGS_FILE), segment.segmentDir.resolve(LUA_LOGS_GZ_FILE))
        return manifest
    }

    // Intended for startup: segments still OPEN or UPLOADING can only be left over from a process
    // that stopped without finishing them.
    fun recoverInterruptedSegments() {
        // Segments whose manifest cannot be read are skipped and left unchanged.
        descriptors().forEach { segment ->
            val manifest = readManifest(segment) ?: return@forEach
            if (
                manifest.state == WindowsDiagnosticSegmentState.OPEN ||
                manifest.state == WindowsDiagnosticSegmentState.UPLOADING
            ) {
                // A segment without a recorded video counts as playable; otherwise
                // WindowsDiagnosticVideoRecorder.isPlayableMp4 decides whether the video name
                // stays in the manifest.
                val playableVideo = manifest.videoFileName.isNullOrBlank() ||
                    WindowsDiagnosticVideoRecorder.isPlayableMp4(segment.videoFile)
                updateManifest(segment) { current ->
                    current.copy(
                        state = WindowsDiagnosticSegmentState.FAILED,
                        updatedAtMs = clockMs(),
                        lastError = "recovered_after_process_death",
                        videoFileName = if (playableVideo) current.videoFileName else null
                    )
                }
            }
        }
        // Recovered segments are now FAILED and therefore eligible for retention, which skips OPEN
        // and UPLOADING ones.
        pruneRetainedSegments()
    }

    // UPLOADING is included, so an upload still marked as running is offered again; the oldest
    // segment comes first.
    fun pendingSegments(): List<WindowsDiagnosticSegmentDescriptor> {
        val pendingStates = setOf(
            WindowsDiagnosticSegmentState.SEALED,
            WindowsDiagnosticSegmentState.FAILED,
            WindowsDiagnosticSegmentState.UPLOADING
        )
        return descriptors()
            .filter { segment ->
                val state = readManifest(segment)?.state
                state in pendingStates
            }
            .sortedBy { it.createdAtMs }
    }

    // uploadAttempts increases on every call, so repeated attempts stay visible in the manifest.
    fun markUploading(segment: WindowsDiagnosticSegmentDescriptor): WindowsDiagnosticManifest =
        updateManifest(segment) { current ->
            current.copy(
                state = WindowsDiagnosticSegmentState.UPLOADING,
                updatedAtMs = clockMs(),
                uploadAttempts = current.uploadAttempts + 1
            )
        }

    /**
     * Records the upload object keys for the bundle and index; keys that are
     * already bound are kept.
     */
    fun bindUploadObjectKeys(
        segment: WindowsDiagnosticSegmentDescriptor,
        bundleKey: String,
        indexKey: String
    ): WindowsDiagnosticManifest = updateManifest(segment) { current ->
        current.copy(
            bundleObjectKey = current.bundleObjectKey ?: bundleKey,
            indexObjectKey = current.indexObjectKey ?: indexKey
        )
    }

    fun markFailed(
        segment: WindowsDiagnosticSegmentDescriptor,
        error: String
    ): WindowsDiagnosticManifest {
        // The error text is cut to 500 characters, so long messages cannot inflate the manifest.
        val manifest = updateManifest(segment) { current ->
            current.copy(
                state = WindowsDiagnosticSegmentState.FAILED,
                updatedAtMs = clockMs(),
                lastError = error.take(500)
            )
        }
        // A FAILED segment becomes subject to retention right away, so it may be deleted in the
        // same call if it is too old or over the count or size limits.
        pruneRetainedSegments()
        return manifest
    }

    fun markUploaded(segment: WindowsDiagnosticSegmentDescriptor): WindowsDiagnosticManifest =
        updateManifest(segment) { current ->
            current.copy(
                state = WindowsDiagnosticSegmentState.UPLOADED,
                updatedAtMs = clockMs(),
                lastError = null
            )
        }

    // Deletion errors are ignored; the manifest still stops naming a video, so later bundles skip
    // the video check.
    fun markVideoUnavailable(
        segment: WindowsDiagnosticSegmentDescriptor
    ): WindowsDiagnosticManifest {
        runCatching { Files.deleteIfExists(segment.videoFile) }
        runCatching {
            Files.deleteIfExists(segment.videoFile.resolveSibling("segment.part.mp4"))
        }
        return updateManifest(segment) { current ->
            current.copy(videoFileName = null, updatedAtMs = clockMs())
        }
    }

    /** Builds the segment's upload ZIP, reusing an already frozen bundle. */
    fun buildBundle(segment: WindowsDiagnosticSegmentDescriptor): Path {
        // Waits for both queues and all pending image writes, so the ZIP contains everything
        // submitted before this call.
        flushQueuedWrites(segment, includeModelInputs = true)
        gzipIfNeeded(segment.eventsPath, segment.segmentDir.resolve(EVENTS_GZ_FILE))
        gzipIfNeeded(
            segment.segmentDir.resolve(LUA_LOGS_FILE),
            segment.segmentDir.resolve(LUA_LOGS_GZ_FILE)
        )
        val manifest = readManifest(segment)
        val bundle = segment.segmentDir.resolve(BUNDLE_FILE)
        // Reuses the existing ZIP only when the manifest marks it frozen under this name and the
        // file is non-empty; otherwise the ZIP is rebuilt from the current files.
        if (
            manifest?.bundleFrozen == true &&
            manifest.bundleFileName == BUNDLE_FILE &&
            Files.isRegularFile(bundle) &&
            Files.size(bundle) > 0L
        ) {
            return bundle
        }
        // The video is included only when the manifest names one and the file passes the
        // playability check.
        val includeVideo = manifest?.videoFileName?.isNotBlank() == true &&
            WindowsDiagnosticVideoRecorder.isPlayableMp4(segment.videoFile)
        // A named but unplayable video is deleted and dropped from the manifest before zipping.
        if (manifest?.videoFileName?.isNotBlank() == true && !includeVideo) {
            markVideoUnavailable(segment)
        }
        // Written to a temporary name and moved into place afterwards, so a crash never leaves a
        // half-written ZIP under the final name.
        val temporary = bundle.resolveSibling("${bundle.fileName}.tmp")
        val videoPart = segment.videoDir.resolve("segment.part.mp4")
        // The walk also picks up manifest.json and session.json as they are at this moment; the
        // manifest update after the move is not in the ZIP.
        ZipOutputStream(BufferedOutputStream(Files.newOutputStream(temporary))).use { zip ->
            Files.walk(segment.segmentDir).use { paths ->
                paths
                    .filter { file ->
                        Files.isRegularFile(file) &&
                            file != bundle &&
                            file != temporary &&
                            file != videoPart &&
                            // Upload journal files are not part of the bundle.
                            !file.fileName.toString().endsWith(".oss-upload.json") &&
                            !file.fileName.toString().endsWith(".oss-upload.json.tmp") &&
                            !file.startsWith(segment.framesDir) &&
                            (
                                includeVideo ||
                                    !file.startsWith(segment.videoDir)
                            )
                    }
                    .forEach { file ->
                        zip.putNextEntry(
                            ZipEntry(
                                segment.segmentDir.relativize(file).toString().replace('\\', '/')
                            )
                        )
                        Files.newInputStream(file).buffered().use { input ->
                            input.copyTo(zip)
                        }
                        zip.closeEntry()
                    }
            }
        }
        // The move is not requested as atomic here, unlike writeJsonAtomic.
        Files.move(temporary, bundle, StandardCopyOption.REPLACE_EXISTING)
        updateManifest(segment) { current ->
            current.copy(
                bundleFileName = BUNDLE_FILE,
                // Frozen once the segment is no longer open and an upload key is bound.
                bundleFrozen = current.state != WindowsDiagnosticSegmentState.OPEN &&
                    current.bundleObjectKey != null,
                updatedAtMs = clockMs()
            )
        }
        return bundle
    }

    // Returns null when session.json is missing or cannot be parsed.
    fun readSession(segment: WindowsDiagnosticSegmentDescriptor): WindowsDiagnosticSessionSnapshot? =
        readJson(segment.sessionPath, WindowsDiagnosticSessionSnapshot::class.java)

    // Reads under manifestLock, so it never sees a manifest between the read and write of an
    // update.
    fun readManifest(segment: WindowsDiagnosticSegmentDescriptor): WindowsDiagnosticManifest? =
        synchronized(manifestLock) {
            readJson(segment.manifestPath, WindowsDiagnosticManifest::class.java)
        }

    fun readLastEventPayload(
        segment: WindowsDiagnosticSegmentDescriptor,
        type: String
    ): Map<String, Any?>? {
        // Flushes first so that events queued before this call are visible to the scan.
        flushQueuedWrites(segment, includeModelInputs = false)
        var payload: Map<String, Any?>? = null
        // Scans the whole stream and keeps the last match, so the latest event of that type wins;
        // unparsable lines are skipped.
        withEventReader(segment) { reader ->
            reader.forEachLine { line ->
                val envelope = parseEvent(line) ?: return@forEachLine
                if (envelope["type"] == type) {
                    // Gson turns JSON numbers in these maps into Double, so callers get doubles
                    // even for values that were written as integers.
                    payload = envelope["payload"] as? Map<String, Any?>
                }
            }
        }
        return payload
    }

    // Counts only route_pipeline_frame events, with one independent counter map per field.
    fun routePipelineFrameCounts(
        segment: WindowsDiagnosticSegmentDescriptor
    ): WindowsDiagnosticRouteCounts {
        flushQueuedWrites(segment, includeModelInputs = false)
        val routeCounts = linkedMapOf<String, Int>()
        val planCounts = linkedMapOf<String, Int>()
        val fallbackCounts = linkedMapOf<String, Int>()
        withEventReader(segment) { reader ->
            reader.forEachLine { line ->
                val envelope = parseEvent(line) ?: return@forEachLine
                if (envelope["type"] != "route_pipeline_frame") return@forEachLine
                val payload = envelope["payload"] as? Map<*, *> ?: return@forEachLine
                // The route count falls back to planType when routeKey is absent, e.g. a payload
                // with only planType "roi" counts once under "roi" in both routeCounts and
                // planCounts.
                routeCounts.increment(payload["routeKey"] ?: payload["planType"])
                planCounts.increment(payload["planType"])
                // Frames without a fallbackReason, or with a blank one, add nothing to
                // fallbackCounts.
                fallbackCounts.increment(payload["fallbackReason"])
            }
        }
        return WindowsDiagnosticRouteCounts(routeCounts, planCounts, fallbackCounts)
    }

    fun deleteSegment(segment: WindowsDiagnosticSegmentDescriptor) {
        deleteRecursively(segment.segmentDir)
        // The session directory is removed only when this was its last entry.
        val sessionDir = segment.segmentDir.parent
        if (sessionDir != null && Files.isDirectory(sessionDir)) {
            Files.list(sessionDir).use { entries ->
                if (!entries.findAny().isPresent) Files.deleteIfExists(sessionDir)
            }
        }
    }

    // Applies three limits in order: age, then segment count, then total bytes, each deleting the
    // oldest remaining candidates first.
    internal fun pruneRetainedSegments() {
        synchronized(retentionLock) {
            val now = clockMs()
            val retained = descriptors()
                .mapNotNull { segment ->
                    val manifest = readManifest(segment) ?: return@mapNotNull null
                    // OPEN and UPLOADING segments are never deleted here, but their bytes still
                    // count toward the size limit below.
                    if (
                        manifest.state == WindowsDiagnosticSegmentState.OPEN ||
                        manifest.state == WindowsDiagnosticSegmentState.UPLOADING
                    ) {
                        return@mapNotNull null
                    }
                    // Size is measured once here and reused when the byte limit is applied.
                    RetainedSegment(
                        segment = segment,
                        createdAtMs = manifest.createdAtMs,
                        sizeBytes = directorySize(segment.segmentDir)
                    )
                }
                .sortedBy { it.createdAtMs }
                .toMutableList()

            // Strictly older than the limit; with the default, a segment created exactly 7 days
            // ago is kept.
            val expired = retained.filter { now - it.createdAtMs > maxRetentionAgeMs }
            expired.forEach {
                deleteSegment(it.segment)
                retained.remove(it)
            }
            // With the default of 144, a 145th eligible segment removes the oldest one.
            while (retained.size > maxRetainedSegments) {
                deleteSegment(retained.removeAt(0).segment)
            }
            // Measures everything under the root, including open segments and any other files, so
            // the loop may empty the candidate list while still over the limit and then stop.
            var bytes = directorySize(root)
            while (bytes > maxRetainedBytes && retained.isNotEmpty()) {
                val removed = retained.removeAt(0)
                deleteSegment(removed.segment)
                // Subtracts the size recorded earlier instead of walking the tree again; clamped
                // at 0.
                bytes = maxOf(0, bytes - removed.sizeBytes)
            }
        }
    }

    // put blocks while a queue is full and await blocks until the writer reaches the barrier;
    // because each queue has a single consumer working in order, every item enqueued earlier has
    // been handled by then.
    private fun flushQueuedWrites(
        segment: WindowsDiagnosticSegmentDescriptor,
        includeModelInputs: Boolean
    ) {
        val eventBarrier = CountDownLatch(1)
        eventQueue.put(EventWrite.Barrier(eventBarrier))
        eventBarrier.await()
        val logBarrier = CountDownLatch(1)
        luaLogQueue.put(LuaLogWrite.Barrier(logBarrier))
        logBarrier.await()
        if (includeModelInputs) {
            // Futures are taken and the list cleared in one step, so a write submitted meanwhile
            // waits for the next flush.
            val inputFutures = synchronized(pendingModelInputs) {
                pendingModelInputs.toList().also { pendingModelInputs.clear() }
            }
            // Failed writes are ignored here; their files were already deleted and counted as
            // dropped in the task.
            inputFutures.forEach { runCatching { it.get() } }
        }
        // Each counter is read and reset in one step, so every drop is reported in exactly one
        // segment: the one being flushed now.
        appendDroppedEvidence(
            segment,
            "diagnostic_events_dropped",
            droppedEvents.getAndSet(0),
            eventQueueCapacity,
            "events"
        )
        appendDroppedEvidence(
            segment,
            "diagnostic_lua_logs_dropped",
            droppedLuaLogs.getAndSet(0),
            luaLogQueueCapacity,
            "lua_logs"
        )
        appendDroppedEvidence(
            segment,
            "diagnostic_model_inputs_dropped",
            droppedModelInputs.getAndSet(0),
            8,
            "model_inputs"
        )
    }

    // Written directly with appendEvent, not through the queue, so the drop report itself cannot
    // be dropped; nothing is written for a count of 0.
    private fun appendDroppedEvidence(
        segment: WindowsDiagnosticSegmentDescriptor,
        type: String,
        count: Long,
        capacity: Int,
        stream: String
    ) {
        if (count > 0) {
            appendEvent(
                segment,
                type,
                mapOf(
                    "reason" to "queue_full",
                    "count" to count,
                    "queueCapacity" to capacity,
                    "stream" to stream
                )
            )
        }
    }

    // Runs for the life of the process as a daemon, so it does not keep the JVM alive.
    private fun startEventWriter() {
        Thread(
            {
                while (true) {
                    // take blocks while the queue is empty.
                    when (val item = eventQueue.take()) {
                        is EventWrite.Event -> runCatching {
                            appendEvent(item.segment, item.type, item.payload)
                        }
                        is EventWrite.Barrier -> item.latch.countDown()
                    }
                }
            },
            "windows-diagnostic-event-writer"
        ).apply {
            isDaemon = true
            start()
        }
    }

    private fun startLuaLogWriter() {
        // Same loop shape as the event writer: Lua-log failures are swallowed and barriers
        // released in order.
        Thread(
            {
                while (true) {
                    when (val item = luaLogQueue.take()) {
                        is LuaLogWrite.Log -> runCatching { appendLuaLog(item) }
                        is LuaLogWrite.Barrier -> item.latch.countDown()
                    }
                }
            },
            "windows-diagnostic-lua-log-writer"
        ).apply {
            isDaemon = true
            start()
        }
    }

    // Lua logs go straight into the segment directory with short keys ts, level, source and msg,
    // and do not touch the manifest.
    private fun appendLuaLog(item: LuaLogWrite.Log) = synchronized(luaLogFileLock) {
        val file = item.segment.segmentDir.resolve(LUA_LOGS_FILE)
        Files.writeString(
            file,
            gson.toJson(
                mapOf(
                    "ts" to item.timestampMs,
                    "level" to item.level,
                    "source" to item.source,
                    "msg" to item.message
                )
            ) + "\n",
            StandardCharsets.UTF_8,
            StandardOpenOption.CREATE,
            StandardOpenOption.APPEND
        )
    }

    // Builds descriptors from disk; a directory without a readable manifest is not treated as a
    // segment.
    private fun descriptors(): List<WindowsDiagnosticSegmentDescriptor> {
        if (!Files.isDirectory(root)) return emptyList()
        val output = mutableListOf<WindowsDiagnosticSegmentDescriptor>()
        Files.list(root).use { sessions ->
            sessions.filter(Files::isDirectory).forEach { sessionDir ->
                Files.list(sessionDir).use { segments ->
                    segments.filter(Files::isDirectory).forEach { segmentDir ->
                        val manifest = readJson(
                            segmentDir.resolve(MANIFEST_FILE),
                            WindowsDiagnosticManifest::class.java
                        ) ?: return@forEach
                        output += descriptor(
                            sessionId = sessionDir.fileName.toString(),
                            manifest = manifest,
                            segmentDir = segmentDir
                        )
                    }
                }
            }
        }
        return output
    }

    // Rebuilds the same paths that createSegment lays out, so descriptors from disk and from
    // creation refer to the same files.
    private fun descriptor(
        sessionId: String,
        manifest: WindowsDiagnosticManifest,
        segmentDir: Path
    ): WindowsDiagnosticSegmentDescriptor =
        WindowsDiagnosticSegmentDescriptor(
            sessionId = sessionId,
            segmentId = manifest.segmentId,
            segmentDir = segmentDir,
            manifestPath = segmentDir.resolve(MANIFEST_FILE),
            sessionPath = segmentDir.resolve(SESSION_FILE),
            eventsPath = segmentDir.resolve(EVENTS_FILE),
            framesDir = segmentDir.resolve(FRAMES_DIR),
            modelInputsDir = segmentDir.resolve(MODEL_INPUTS_DIR),
            videoDir = segmentDir.resolve(VIDEO_DIR),
            videoFile = segmentDir.resolve(VIDEO_DIR).resolve(VIDEO_FILE),
            createdAtMs = manifest.createdAtMs
        )

    // Throws when the manifest is missing or unparsable, which makes every mark and update method
    // throw in that case.
    private fun updateManifest(
        segment: WindowsDiagnosticSegmentDescriptor,
        transform: (WindowsDiagnosticManifest) -> WindowsDiagnosticManifest
    ): WindowsDiagnosticManifest = synchronized(manifestLock) {
        val current = readJson(segment.manifestPath, WindowsDiagnosticManifest::class.java)
            ?: error("diagnostic manifest missing: ${segment.manifestPath}")
        val updated = transform(current)
        // The write happens while the lock is still held, so a second update always reads this
        // result.
        writeManifest(segment, updated)
        updated
    }

    private fun writeManifest(
        segment: WindowsDiagnosticSegmentDescriptor,
        manifest: WindowsDiagnosticManifest
    ) {
        writeJsonAtomic(segment.manifestPath, manifest)
    }

    // The temporary file sits next to the target, so the move stays within one directory.
    private fun writeJsonAtomic(path: Path, value: Any?) {
        Files.createDirectories(path.parent)
        val temporary = path.resolveSibling("${path.fileName}.tmp")
        Files.writeString(temporary, gson.toJson(value), StandardCharsets.UTF_8)
        // An atomic move means readers see either the old or the new file; if the file system
        // refuses it, a plain replacing move is used instead.
        runCatching {
            Files.move(
                temporary,
                path,
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE
            )
        }.getOrElse {
            Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    private fun <T> readJson(path: Path, type: Class<T>): T? {
        // Both a missing file and any read or parse error yield null.
        if (!Files.exists(path)) return null
        return runCatching {
            Files.newBufferedReader(path, StandardCharsets.UTF_8).use { reader ->
                gson.fromJson(reader, type)
            }
        }.getOrNull()
    }

    private fun gzipIfNeeded(plain: Path, compressed: Path) {
        // Does nothing for a missing or empty file, or when a compressed copy already exists, so
        // an empty stream stays as a plain file.
        if (!Files.exists(plain) || Files.size(plain) == 0L || Files.exists(compressed)) return
        GZIPOutputStream(BufferedOutputStream(Files.newOutputStream(compressed))).use { output ->
            Files.newInputStream(plain).buffered().use { input -> input.copyTo(output) }
        }
        // The plain file is removed only after the compressed copy has been fully written and
        // closed.
        Files.deleteIfExists(plain)
    }

    // When both exist, the .gz written at sealing is read first, then the plain file that later
    // appends started. If neither exists, block is never called.
    private fun withEventReader(
        segment: WindowsDiagnosticSegmentDescriptor,
        block: (BufferedReader) -> Unit
    ) {
        val compressed = segment.segmentDir.resolve(EVENTS_GZ_FILE)
        val reader = when {
            Files.exists(compressed) && Files.exists(segment.eventsPath) -> SequenceInputStream(
                GZIPInputStream(Files.newInputStream(compressed)),
                Files.newInputStream(segment.eventsPath)
            ).bufferedReader()
            Files.exists(segment.eventsPath) -> {
                Files.newBufferedReader(segment.eventsPath, StandardCharsets.UTF_8)
            }
            Files.exists(compressed) -> {
                GZIPInputStream(Files.newInputStream(compressed)).bufferedReader()
            }
            else -> return
        }
        // Closing the reader closes the underlying streams, including both parts of the sequence.
        reader.use(block)
    }

    // Holds a segment's creation time and its size as measured during a retention pass.
    private data class RetainedSegment(
        val segment: WindowsDiagnosticSegmentDescriptor,
        val createdAtMs: Long,
        val sizeBytes: Long
    )

    // Queue items for the event writer: Event items are written, and Barrier items are released
    // once everything ahead of them is done.
    private sealed interface EventWrite {
        data class Event(
            val segment: WindowsDiagnosticSegmentDescriptor,
            val type: String,
            val payload: Map<String, Any?>
        ) : EventWrite
        data class Barrier(val latch: CountDownLatch) : EventWrite
    }

    // Same split as EventWrite, for the Lua-log queue.
    private sealed interface LuaLogWrite {
        data class Log(
            val segment: WindowsDiagnosticSegmentDescriptor,
            val timestampMs: Long,
            val level: String,
            val source: String,
            val message: String
        ) : LuaLogWrite
        data class Barrier(val latch: CountDownLatch) : LuaLogWrite
    }

    // Returns null for a malformed line, so callers skip it.
    private fun parseEvent(line: String): Map<String, Any?>? =
        runCatching {
            gson.fromJson<Map<String, Any?>>(line, object : TypeToken<Map<String, Any?>>() {}.type)
        }.getOrNull()

    // Null and blank values add no entry; e.g. "roi" seen twice gives 2 under "roi".
    private fun MutableMap<String, Int>.increment(value: Any?) {
        val key = value?.toString()?.takeIf(String::isNotBlank) ?: return
        this[key] = (this[key] ?: 0) + 1
    }

    private fun deleteRecursively(path: Path) {
        if (!Files.exists(path)) return
        // Reverse order lists children before their parents, so each directory is empty when it is
        // deleted.
        Files.walk(path).use { paths ->
            paths.sorted(Comparator.reverseOrder()).forEach(Files::deleteIfExists)
        }
    }

    // Counts regular files only; a file that disappears or cannot be sized counts as 0.
    private fun directorySize(path: Path): Long {
        if (!Files.exists(path)) return 0
        Files.walk(path).use { paths ->
            return paths
                .filter(Files::isRegularFile)
                .mapToLong { runCatching { Files.size(it) }.getOrDefault(0L) }
                .sum()
        }
    }

    companion object {
        private const val SESSION_FILE = "session.json"
        private const val MANIFEST_FILE = "manifest.json"
        private const val EVENTS_FILE = "events.ndjson"
        private const val EVENTS_GZ_FILE = "events.ndjson.gz"
        private const val LUA_LOGS_FILE = "lua_logs.ndjson"
        private const val LUA_LOGS_GZ_FILE = "lua_logs.ndjson.gz"
        private const val BUNDLE_FILE = "segment_bundle.zip"
        private const val FRAMES_DIR = "frames"
        private const val MODEL_INPUTS_DIR = "model_inputs"
        private const val VIDEO_DIR = "video"
        private const val VIDEO_FILE = "segment.mp4"

        private const val FULL_FALLBACK_WIDTH = 1280
        private const val FULL_FALLBACK_HEIGHT = 640
        /**
         * Pixel ceiling for model inputs on routes other than full_fallback; saveModelInputAsync
         * drops larger samples.
         */
        private const val MAX_MODEL_INPUT_PIXELS = 409600

        const val DEFAULT_MAX_RETAINED_SEGMENTS = 144
        /**
         * 2 GiB.
         */
        const val DEFAULT_MAX_RETAINED_BYTES = 2L * 1024 * 1024 * 1024
        /**
         * 7 days in milliseconds.
         */
        const val DEFAULT_MAX_RETENTION_AGE_MS = 7L * 24 * 60 * 60 * 1000
    }
}
