/*
 * Records a diagnostic video from frames that other threads offer. offer keeps at most one
 * accepted frame per 100 ms slot in a single-entry mailbox and signals a daemon writer thread. The
 * writer scales each frame and holds it back one step, so its display duration can come from the
 * next frame's timestamp. It then hands the frame to an encoder that writes a .part.mp4 sibling
 * file. stop ends intake, wakes the writer and waits; once the last frame is written and the
 * container passes validation, the part file is moved over the output, and a shared atomic result
 * keeps the first outcome recorded.
 */
package com.velvitix.windows.app.diagnostics

import com.velvitix.recognition.windows.frame.FrameImage
import com.velvitix.recognition.windows.video.WindowsMediaFoundationVideoBridge
import com.velvitix.recognition.windows.video.WindowsMediaFoundationVideoException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import org.jcodec.common.io.NIOUtils
import org.jcodec.containers.mp4.demuxer.MP4Demuxer

/**
 * Construction starts the writer thread at once. Both callbacks run inside runCatching, so any
 * exception they throw is swallowed; encoderFactory and outputValidator default to the Media
 * Foundation bridge and the MP4 demuxer check.
 */
class WindowsDiagnosticVideoRecorder(
    private val outputFile: Path,
    private val onFailure: (Throwable) -> Unit = {},
    private val onTimelineStarted: (Long) -> Unit = {},
    private val encoderFactory: WindowsDiagnosticVideoEncoderFactory = WindowsDiagnosticVideoEncoderFactory {
        path, width, height -> createMediaFoundationEncoder(path, width, height)
    },
    private val outputValidator: (Path) -> Boolean = ::isPlayableMp4,
) {
    // Holds at most one retained frame. offer swaps in a newer frame and closes the one it
    // displaces, and the writer empties the slot with getAndSet(null).
    private val latestFrame = AtomicReference<FrameImage?>()
    // offer releases a permit only when the mailbox goes from empty to full, and stop releases one
    // more. Each permit is therefore a frame to take or a wake-up to recheck whether intake has
    // ended.
    private val frameSignal = Semaphore(0)
    private val accepting = AtomicBoolean(true)
    // Set in the writer's finally block, so offer refuses frames once the writer has exited.
    private val terminated = AtomicBoolean(false)
    // Set when stop times out. From then on the writer skips publishing a result or moving the
    // file, and deletes the part file on exit.
    private val abandoned = AtomicBoolean(false)
    private val replacedFrames = AtomicLong()
    private val droppedFrames = AtomicLong()
    private val encodedFrames = AtomicLong()
    private val finalizeStartedNs = AtomicLong()
    private val finalizedDurationMs = AtomicLong()
    private val finalizeCompleted = AtomicBoolean(false)
    private val result = AtomicReference<WindowsDiagnosticVideoFinalizeResult?>()
    // Long.MIN_VALUE means unset for both timestamps; buildResult reads it back as null.
    private val timelineStartedAtMs = AtomicLong(Long.MIN_VALUE)
    private val effectiveEndAtMs = AtomicLong(Long.MIN_VALUE)
    // The cadence fields and requestedEndAtMs are written only under the instance lock that offer
    // and stop take.
    private var cadenceStartedAtMs: Long? = null
    private var lastAcceptedSlot = -1L
    private var requestedEndAtMs: Long? = null
    // For example, clip.mp4 becomes clip.part.mp4, and a name without .mp4 simply gets .part.mp4
    // appended.
    private val partFile = outputFile.resolveSibling(
        outputFile.fileName.toString().removeSuffix(".mp4") + ".part.mp4",
    )
    // Declared after every other field so that runWriter, which reads them, starts only once they
    // are initialised.
    private val worker = Thread(::runWriter, "windows-diagnostic-video-writer").apply {
        isDaemon = true
        start()
    }

    @Synchronized
    fun offer(frame: FrameImage): Boolean {
        if (!accepting.get() || terminated.get()) return false
        // Accept at most one frame per 1/FPS slot, counted from the first accepted frame.
        val firstTimestamp = cadenceStartedAtMs ?: frame.timestampMs
        // With FPS 10 and a first frame at 1000 ms, a frame at 1050 gives slot 0 and is rejected,
        // while a frame at 1250 gives slot 250*10/1000 = 2. Timestamps earlier than the first
        // frame clamp to slot 0.
        val targetSlot = (frame.timestampMs - firstTimestamp).coerceAtLeast(0L) * FPS / 1_000L
        if (targetSlot <= lastAcceptedSlot) return false
        // When retain fails, the frame is counted as dropped before the cadence is updated, so its
        // slot stays open for a later frame.
        val retained = frame.tryRetain() ?: run {
            droppedFrames.incrementAndGet()
            return false
        }
        if (cadenceStartedAtMs == null) {
            cadenceStartedAtMs = frame.timestampMs
        }
        lastAcceptedSlot = targetSlot
        val replaced = latestFrame.getAndSet(retained)
        if (replaced == null) {
            frameSignal.release()
        } else {
            replacedFrames.incrementAndGet()
            replaced.close()
        }
        return true
    }

    // Only the first call records the end timestamp, but every call wakes the writer and waits. On
    // timeout, a FINALIZE_TIMEOUT result is stored unless one already exists, so the writer's
    // later compareAndSet calls leave it in place.
    fun stop(endTimestampMs: Long, timeoutSeconds: Long = 30): WindowsDiagnosticVideoFinalizeResult {
        synchronized(this) {
            if (accepting.get()) {
                requestedEndAtMs = endTimestampMs
                accepting.set(false)
            }
        }
        frameSignal.release()
        worker.join(TimeUnit.SECONDS.toMillis(timeoutSeconds))
        if (worker.isAlive) {
            abandoned.set(true)
            return result.updateAndGet {
                it ?: buildResult(WindowsDiagnosticVideoFinalizeStatus.FINALIZE_TIMEOUT, "finalize_timeout")
            } as WindowsDiagnosticVideoFinalizeResult
        }
        // If the writer ended without storing a result, a NO_FRAMES result is built on the spot.
        return result.get() ?: buildResult(WindowsDiagnosticVideoFinalizeStatus.NO_FRAMES)
    }

    // Needs a successful result and an output file larger than 32 bytes; a failure to read the
    // size counts as unusable.
    fun hasUsableOutput(): Boolean {
        val current = result.get()
        return current?.successful == true && Files.isRegularFile(outputFile) &&
            runCatching { Files.size(outputFile) > 32L }.getOrDefault(false)
    }

    fun dropSnapshot(): Map<String, Long> = mapOf(
        "diagnostic_video_replaced_count" to replacedFrames.get(),
        "diagnostic_video_dropped_count" to droppedFrames.get(),
    )

    private fun runWriter() {
        var encoder: WindowsDiagnosticVideoEncoder? = null
        var pending: PreparedFrame? = null
        var outputWidth = 0
        var outputHeight = 0
        try {
            while (true) {
                // The loop exits only once intake has stopped and the mailbox is empty, so a frame
                // offered just before stop is still encoded.
                if (!accepting.get() && latestFrame.get() == null) break
                frameSignal.acquire()
                // A permit with an empty mailbox, such as the one stop releases, loops back to
                // recheck the exit condition.
                val frame = latestFrame.getAndSet(null) ?: continue
                val prepared = try {
                    // The first frame passes zero dimensions so the codec sizes it by
                    // MAX_SHORT_EDGE. Later frames are forced to that same size because the
                    // encoder's size is fixed at creation.
                    prepareFrame(frame, outputWidth, outputHeight)
                } finally {
                    frame.close()
                }
                // The encoder is created lazily from the first prepared frame, whose timestamp
                // becomes timeline zero. Any stale part file is deleted first.
                if (encoder == null) {
                    outputWidth = prepared.width
                    outputHeight = prepared.height
                    timelineStartedAtMs.compareAndSet(Long.MIN_VALUE, prepared.timestampMs)
                    runCatching { onTimelineStarted(prepared.timestampMs) }
                    Files.createDirectories(outputFile.parent)
                    Files.deleteIfExists(partFile)
                    encoder = encoderFactory.create(partFile, outputWidth, outputHeight)
                }
                // Each frame is written one iteration late, lasting until the next frame arrives.
                // A pending frame at 1000 ms followed by one at 1030 ms is written at offset 0
                // with its 30 ms raised to 100.
                val active = pending
                if (active != null) {
                    encoder.writeFrame(
                        rgb32 = active.rgb32,
                        presentationTimeMs = active.timestampMs - requireTimelineStartedAtMs(),
                        durationMs = (prepared.timestampMs - active.timestampMs).coerceAtLeast(FRAME_DURATION_MS),
                    )
                    encodedFrames.incrementAndGet()
                }
                pending = prepared
            }
            val active = encoder
            val last = pending
            if (active == null || last == null) {
                result.compareAndSet(null, buildResult(WindowsDiagnosticVideoFinalizeStatus.NO_FRAMES))
            } else {
                // The last frame lasts until the requested end, but at least one frame period.
                // With the last frame at 1400 ms, an end of 1420 becomes 1500, and an end of 1800
                // stays 1800.
                val endAtMs = (requestedEndAtMs ?: last.timestampMs)
                    .coerceAtLeast(last.timestampMs + FRAME_DURATION_MS)
                effectiveEndAtMs.set(endAtMs)
                active.writeFrame(
                    rgb32 = last.rgb32,
                    presentationTimeMs = last.timestampMs - requireTimelineStartedAtMs(),
                    durationMs = (endAtMs - last.timestampMs).coerceAtLeast(FRAME_DURATION_MS),
                )
                encodedFrames.incrementAndGet()
                finalizeStartedNs.set(System.nanoTime())
                // The elapsed time is frozen even when finish throws, and finalizeCompleted makes
                // currentFinalizeDurationMs return that frozen value.
                try {
                    active.finish()
                } finally {
                    finalizedDurationMs.set(
                        TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - finalizeStartedNs.get()),
                    )
                    finalizeCompleted.set(true)
                }
                // A failed check is reported as CONTAINER_INVALID through failureResult.
                if (!outputValidator(partFile)) throw InvalidVideoContainerException()
                if (!abandoned.get()) {
                    moveAtomically(partFile, outputFile)
                    result.compareAndSet(
                        null,
                        buildResult(
                            WindowsDiagnosticVideoFinalizeStatus.SUCCESS,
                            fileSizeBytes = Files.size(outputFile),
                        ),
                    )
                }
            }
        } catch (error: Throwable) {
            // After abandonment, errors are silent because stop has already returned the timeout
            // result.
            if (!abandoned.get()) {
                result.compareAndSet(null, failureResult(error))
                runCatching { onFailure(error) }
            }
        } finally {
            // Closes any frame still left in the slot when the loop ends by an exception. Under the
            // lock that offer holds, so no frame can be retained after the slot is drained.
            synchronized(this) {
                terminated.set(true)
                latestFrame.getAndSet(null)?.close()
            }
            // Closes the encoder on every exit path, after finish when that was reached.
            runCatching { encoder?.close() }
            if (abandoned.get()) {
                runCatching { Files.deleteIfExists(partFile) }
            }
        }
    }

    private fun prepareFrame(frame: FrameImage, width: Int, height: Int): PreparedFrame {
        val image = if (width == 0 || height == 0) {
            WindowsDiagnosticImageCodec.videoFrame(frame, MAX_SHORT_EDGE)
        } else {
            WindowsDiagnosticImageCodec.videoFrame(frame, width, height)
        }
        val rgb32 = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
        // Clears the top byte of each packed pixel, leaving only the colour bytes.
        for (index in rgb32.indices) rgb32[index] = rgb32[index] and 0x00ffffff
        return PreparedFrame(rgb32, image.width, image.height, frame.timestampMs)
    }

    private fun failureResult(error: Throwable): WindowsDiagnosticVideoFinalizeResult {
        val bridgeError = error as? WindowsMediaFoundationVideoException
        // Container and link errors are checked before the bridge stage. A bridge stage of
        // mf_startup maps to MF_STARTUP_FAILED, finalize maps to FINALIZE_FAILED, and any other
        // stage maps to WRITE_FAILED.
        val status = when {
            error is InvalidVideoContainerException -> WindowsDiagnosticVideoFinalizeStatus.CONTAINER_INVALID
            error is UnsatisfiedLinkError -> WindowsDiagnosticVideoFinalizeStatus.NATIVE_UNAVAILABLE
            bridgeError?.stage in MF_INITIALIZATION_STAGES -> WindowsDiagnosticVideoFinalizeStatus.MF_STARTUP_FAILED
            bridgeError?.stage == "finalize" -> WindowsDiagnosticVideoFinalizeStatus.FINALIZE_FAILED
            else -> WindowsDiagnosticVideoFinalizeStatus.WRITE_FAILED
        }
        return buildResult(
            status = status,
            stage = bridgeError?.stage ?: errorStage(error),
            hresult = bridgeError?.hresult,
        )
    }

    // The defaults for duration and size are evaluated when the result is built, not when
    // finalizing ends.
    private fun buildResult(
        status: WindowsDiagnosticVideoFinalizeStatus,
        stage: String? = null,
        hresult: String? = null,
        finalizeDurationMs: Long = currentFinalizeDurationMs(),
        fileSizeBytes: Long = currentOutputSizeBytes(),
    ): WindowsDiagnosticVideoFinalizeResult {
        val start = timelineStartedAtMs.get().takeUnless { it == Long.MIN_VALUE }
        // Falls back to the requested end when the writer never computed one, for example on a
        // timeout before the last frame.
        val end = effectiveEndAtMs.get().takeUnless { it == Long.MIN_VALUE } ?: requestedEndAtMs
        return WindowsDiagnosticVideoFinalizeResult(
            status = status,
            stage = stage,
            hresult = hresult,
            encodedFrames = encodedFrames.get(),
            replacedFrames = replacedFrames.get(),
            droppedFrames = droppedFrames.get(),
            sourceDurationMs = if (start == null || end == null) 0L else (end - start).coerceAtLeast(0L),
            finalizeDurationMs = finalizeDurationMs,
            fileSizeBytes = fileSizeBytes,
        )
    }

    // While finish is still running, this reports the time elapsed so far; before finishing
    // starts, it reports 0.
    private fun currentFinalizeDurationMs(): Long {
        if (finalizeCompleted.get()) return finalizedDurationMs.get()
        val started = finalizeStartedNs.get()
        return if (started <= 0L) 0L else TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started)
    }

    // Prefers the final file and falls back to the part file, so a timeout or failure result still
    // reports bytes written.
    private fun currentOutputSizeBytes(): Long = runCatching {
        when {
            Files.isRegularFile(outputFile) -> Files.size(outputFile)
            Files.isRegularFile(partFile) -> Files.size(partFile)
            else -> 0L
        }
    }.getOrDefault(0L)

    // The message carries stage=timeline, which errorStage extracts as the failure stage.
    private fun requireTimelineStartedAtMs(): Long =
        timelineStartedAtMs.get().takeUnless { it == Long.MIN_VALUE }
            ?: throw IllegalStateException("MF_VIDEO_ERROR stage=timeline reason=missing_start")

    private data class PreparedFrame(
        val rgb32: IntArray,
        val width: Int,
        val height: Int,
        val timestampMs: Long,
    )

    private class InvalidVideoContainerException : IllegalStateException(
        "MF_VIDEO_ERROR stage=container_validation",
    )

    companion object {
        const val FPS = 10
        const val BITRATE = 1_200_000
        const val MAX_SHORT_EDGE = 720
        // Equals 1000 / FPS and serves as the minimum duration of every written frame.
        private const val FRAME_DURATION_MS = 100L
        private val MF_INITIALIZATION_STAGES = setOf(
            "create",
            "co_initialize",
            "mf_startup",
            "sink_writer_create",
            "output_type_create",
            "output_type_major",
            "output_type_subtype",
            "output_type_bitrate",
            "output_type_interlace",
            "output_type_profile",
            "output_type_size",
            "output_type_fps",
            "output_type_aspect",
            "sink_writer_add_stream",
            "input_type_create",
            "input_type_major",
            "input_type_subtype",
            "input_type_interlace",
            "input_type_stride",
            "input_type_size",
            "input_type_fps",
            "input_type_aspect",
            "input_type_set",
            "begin_writing",
        )

        // Any exception while opening or parsing the file yields false. A file passes only if its
        // video track reports at least one frame and a positive duration.
        internal fun isPlayableMp4(path: Path): Boolean = runCatching {
            if (!Files.isRegularFile(path) || Files.size(path) <= 32L) return@runCatching false
            NIOUtils.readableChannel(path.toFile()).use { channel ->
                val meta = MP4Demuxer.createMP4Demuxer(channel).videoTrack.meta
                meta.totalFrames > 0 && meta.totalDuration > 0.0
            }
        }.getOrDefault(false)

        // Adapts the bridge to the encoder interface, passing the fixed FPS and BITRATE.
        private fun createMediaFoundationEncoder(
            outputFile: Path,
            width: Int,
            height: Int,
        ): WindowsDiagnosticVideoEncoder {
            val bridge = WindowsMediaFoundationVideoBridge(
                outputFile,
                width,
                height,
                FPS,
                BITRATE,
            )
            return object : WindowsDiagnosticVideoEncoder {
                override fun writeFrame(rgb32: IntArray, presentationTimeMs: Long, durationMs: Long) =
                    bridge.writeFrame(rgb32, presentationTimeMs, durationMs)

                override fun finish() = bridge.finish()

                override fun close() = bridge.close()
            }
        }

        // With ATOMIC_MOVE, Files.move throws instead of copying when the move cannot be atomic;
        // the writer's catch then records this as a failure.
        private fun moveAtomically(source: Path, target: Path) {
            Files.move(
                source,
                target,
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        }

        // For the message "MF_VIDEO_ERROR stage=timeline reason=missing_start", this yields
        // "timeline". A message without "stage=", or a null message, gives write_sample.
        private fun errorStage(error: Throwable): String =
            error.message?.substringAfter("stage=", "write_sample")?.substringBefore(' ') ?: "write_sample"
    }
}
