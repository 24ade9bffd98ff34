/*
 * Plays a video by using a JavaFX MediaPlayer as the audio and clock source while a single daemon
 * thread decodes frames with JCodec and paces them against the player's position. The constructor
 * starts the JavaFX runtime and builds the player on the FX thread, and the decode loop starts
 * only once the player reports ready. Atomics carry playing, ended, position and seek requests
 * between the FX thread and the decoder thread. Callers drive it through togglePlayback and
 * seekToFraction, and must call dispose to stop the decoder and release the player. Player
 * failures are retried after a 500 ms delay while shouldRetryTutorialPlayback allows it.
 */
package com.velvitix.windows.app.ui.screens

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import javafx.application.Platform
import javafx.embed.swing.JFXPanel
import javafx.scene.media.Media
import javafx.scene.media.MediaPlayer
import javafx.util.Duration
import kotlin.math.roundToLong
import org.jcodec.api.awt.AWTFrameGrab
import org.jcodec.common.io.NIOUtils
import org.jcodec.scale.AWTUtil

/**
 * Playback engine for tutorial videos.
 *
 * JavaFX MediaPlayer handles audio playback, position tracking, seeking, and
 * end-of-media notifications. JCodec is used for frame extraction only;
 * decoded frames are converted directly to Compose ImageBitmap values.
 */
internal class TutorialPlaybackEngine(
    private val videoFile: File,
    private val onReady: (durationMillis: Double) -> Unit,
    private val onProgress: (positionMillis: Double) -> Unit,
    private val onPlayingChanged: (Boolean) -> Unit,
    private val onFrame: (ImageBitmap, Double) -> Unit,
    private val onResetFrame: () -> Unit,
    private val onError: () -> Unit
) {
    /**
     * Once set, this is never cleared, and every entry point and loop checks it.
     */
    private val disposed = AtomicBoolean(false)
    private val playing = AtomicBoolean(false)
    /**
     * Set at end of media so the next toggle rewinds to zero instead of resuming at the end.
     */
    private val ended = AtomicBoolean(false)
    /**
     * The playback clock, written by the player's time listener and by seeks; the decoder
     * schedules frames against it.
     */
    private val positionMillis = AtomicLong(0L)
    private val durationMillis = AtomicLong(0L)
    /**
     * The decoder compares this with the last seek it applied to decide when to reposition the
     * frame grabber.
     */
    private val requestedSeekMillis = AtomicLong(0L)
    private val playerRef = AtomicReference<MediaPlayer?>()
    /**
     * Daemon, so it does not keep the JVM alive. The same thread runs decodeFrames and the retry
     * delay.
     */
    private val decoder = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "tutorial-video-decoder").apply { isDaemon = true }
    }

    init {
        // Creating a JFXPanel starts the JavaFX toolkit, which Platform.runLater and MediaPlayer
        // need; with implicit exit off, the runtime stays up when no JavaFX window is open.
        JFXPanel()
        Platform.setImplicitExit(false)
        Platform.runLater { createPlayer(attempt = 0) }
    }

    fun togglePlayback() {
        if (disposed.get()) return
        // The playing flag changes later, in the onPlaying and onPaused callbacks, so this reads
        // the state reported by the player.
        Platform.runLater {
            val media = playerRef.get() ?: return@runLater
            if (playing.get()) {
                media.pause()
            } else {
                // compareAndSet runs the rewind once after end: the clock, seek target and frame
                // are reset to zero before stop, seek and play restart from the start.
                if (ended.compareAndSet(true, false)) {
                    requestedSeekMillis.set(0L)
                    positionMillis.set(0L)
                    onResetFrame()
                    onProgress(0.0)
                    media.stop()
                    media.seek(javafx.util.Duration.ZERO)
                }
                media.play()
            }
        }
    }

    fun seekToFraction(fraction: Float) {
        // For example, a duration of 90000 ms with fraction 0.25 gives 22500, and fraction 1.4 is
        // clamped to 1, giving 90000. Progress updates at once, before the player seeks on the FX
        // thread.
        val target = (durationMillis.get() * fraction.coerceIn(0f, 1f)).roundToLong()
        ended.set(false)
        requestedSeekMillis.set(target)
        positionMillis.set(target)
        onProgress(target.toDouble())
        Platform.runLater { playerRef.get()?.seek(javafx.util.Duration.millis(target.toDouble())) }
    }

    fun dispose() {
        // compareAndSet makes repeated calls do nothing. shutdownNow interrupts the decoder's
        // sleeps, and getAndSet(null) leaves later FX callbacks with no player.
        if (!disposed.compareAndSet(false, true)) return
        playing.set(false)
        decoder.shutdownNow()
        playerRef.getAndSet(null)?.let { media -> Platform.runLater { media.dispose() } }
    }

    private fun updatePlaying(value: Boolean) {
        playing.set(value)
        onPlayingChanged(value)
    }

    private fun createPlayer(attempt: Int) {
        if (disposed.get()) return
        runCatching {
            val media = MediaPlayer(Media(videoFile.toURI().toString()))
            // Disposes the player left by an earlier attempt so only one is registered.
            playerRef.getAndSet(media)?.dispose()
            media.onReady = Runnable {
                // An unknown or infinite duration is stored as 0.
                val duration = media.totalDuration.toMillis().takeIf { it.isFinite() } ?: 0.0
                durationMillis.set(duration.roundToLong())
                onReady(duration)
                decoder.execute { decodeFrames() }
            }
            media.currentTimeProperty().addListener { _, _, newValue ->
                    val millis = newValue.toMillis().takeIf { it.isFinite() } ?: 0.0
                    positionMillis.set(millis.roundToLong())
                }
            media.onPlaying = Runnable { updatePlaying(true) }
            media.onPaused = Runnable { updatePlaying(false) }
            media.onStopped = Runnable { updatePlaying(false) }
            media.onEndOfMedia = Runnable { finishPlayback() }
            media.onError = Runnable {
                handlePlayerError(media, attempt)
            }
        }.onFailure {
            handlePlayerError(null, attempt)
        }
    }

    private fun handlePlayerError(media: MediaPlayer?, attempt: Int) {
        if (disposed.get()) return
        // Only the currently registered player may trigger handling, so an error from a player
        // already replaced is ignored.
        if (media != null && !playerRef.compareAndSet(media, null)) return
        media?.dispose()
        updatePlaying(false)
        // The retry decision is told whether a duration was ever learned.
        if (!shouldRetryTutorialPlayback(attempt, durationMillis.get() > 0L)) {
            onError()
            return
        }
        decoder.execute {
            try {
                Thread.sleep(500L)
                if (!disposed.get()) Platform.runLater { createPlayer(attempt + 1) }
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }
    }

    /**
     * Reached from both onEndOfMedia and the decoder running out of frames; compareAndSet handles
     * the end once. Position snaps to the duration so progress reads full, and pause keeps the
     * player at the end.
     */
    private fun finishPlayback() {
        if (!ended.compareAndSet(false, true)) return
        val finalPosition = durationMillis.get()
        playing.set(false)
        positionMillis.set(finalPosition)
        onProgress(finalPosition.toDouble())
        onPlayingChanged(false)
        Platform.runLater { playerRef.get()?.pause() }
    }

    private fun decodeFrames() {
        val channel = try {
            NIOUtils.readableChannel(videoFile)
        } catch (throwable: Throwable) {
            onError()
            return
        }
        try {
            val grab = AWTFrameGrab.createAWTFrameGrab(channel)
            // MIN_VALUE forces a seek on the first pass, to 0 at start.
            var appliedSeekMillis = Long.MIN_VALUE

            while (!disposed.get()) {
                val targetSeekMillis = requestedSeekMillis.get()
                if (targetSeekMillis != appliedSeekMillis) {
                    grab.seekToSecondPrecise(targetSeekMillis / 1000.0)
                    appliedSeekMillis = targetSeekMillis
                }

                // While paused, the loop polls every 20 ms but still applies seeks so the grabber
                // is in position for resume.
                if (!playing.get()) {
                    Thread.sleep(20)
                    continue
                }

                val frame = grab.nativeFrameWithMetadata
                if (frame == null) {
                    finishPlayback()
                    // With no frames left, resetting the applied seek repositions the grabber to
                    // the last requested time on the next pass, so a later replay can decode
                    // again.
                    appliedSeekMillis = Long.MIN_VALUE
                    Thread.sleep(20)
                    continue
                }
                // Converts the timestamp from seconds to milliseconds: 1.2345 s becomes 1235 ms.
                val frameMillis = (frame.timestamp * 1000.0).roundToLong()
                val currentMillis = positionMillis.get()
                // Frames more than 100 ms behind the clock are dropped to catch up; a frame at
                // 1000 with the clock at 1150 is skipped.
                if (frameMillis + 100L < currentMillis) continue

                // Waits in slices of 12 ms at most and 1 ms at least, rechecking pause and
                // dispose. A frame at 1050 with the clock at 1000 sleeps 12 ms and then checks
                // again.
                while (!disposed.get() && playing.get() && frameMillis > positionMillis.get() + 12L) {
                    val delay = minOf(12L, frameMillis - positionMillis.get()).coerceAtLeast(1L)
                    Thread.sleep(delay)
                }
                if (!disposed.get()) {
                    // onFrame is called on the decoder thread, not the FX thread.
                    onFrame(AWTUtil.toBufferedImage(frame.picture).toComposeImageBitmap(), frameMillis.toDouble())
                }
            }
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        } catch (throwable: Throwable) {
            // Errors are reported only before dispose; the finally block closes the channel on
            // every path.
            if (!disposed.get()) onError()
        } finally {
            channel.close()
        }
    }
}
