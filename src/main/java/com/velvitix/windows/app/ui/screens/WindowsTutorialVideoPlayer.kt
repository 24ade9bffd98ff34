/*
 * Builds a desktop Compose tutorial video player. It pairs a TutorialPlaybackEngine with Compose
 * state that the engine's callbacks update. The video file and the cover image are loaded once. If
 * either fails to load, only an error card is drawn. Otherwise the view shows the latest decoded
 * frame (or the cover), a play overlay, a play/pause button, a seek slider, a time label and an
 * optional error line. The engine is disposed when it leaves composition.
 */
package com.velvitix.windows.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvitix.windows.app.ui.theme.WindowsPokerColors
import javax.imageio.ImageIO
import javax.swing.SwingUtilities
import kotlin.math.roundToLong

private const val TUTORIAL_STARTUP_RETRY_DELAY_MILLIS = 500L
/**
 * shouldRetryTutorialPlayback reads this limit; with a value of 1, only attempt 0 is allowed a
 * retry.
 */
private const val TUTORIAL_STARTUP_RETRY_COUNT = 1

@Composable
internal fun WindowsTutorialVideoPlayer(modifier: Modifier = Modifier) {
    // runCatching turns any exception from extraction into a failed Result, and remember keeps it,
    // so extraction runs once for as long as this composable stays in composition.
    val extractedVideo = remember { runCatching { WindowsTutorialVideoResource.extract() } }
    val cover = remember { runCatching { loadTutorialCover() } }
    // Both results are remembered, so this branch takes the same path on every recomposition, and
    // the return comes before any player state or engine is created.
    if (extractedVideo.isFailure || cover.isFailure) {
        VideoUnavailableCard(modifier)
        return
    }

    // A null frame means the cover image is shown instead.
    var frame by remember { mutableStateOf<ImageBitmap?>(null) }
    var ready by remember { mutableStateOf(false) }
    var playing by remember { mutableStateOf(false) }
    // Zero means no duration is known yet; this disables the slider and pins the timeline at 0.
    var durationMillis by remember { mutableStateOf(0.0) }
    var positionMillis by remember { mutableStateOf(0.0) }
    // Non-null only while the user is dragging the slider.
    var scrubFraction by remember { mutableStateOf<Float?>(null) }
    var playbackError by remember { mutableStateOf<String?>(null) }

    // Engine callbacks arrive off the UI thread; state updates are posted to the Swing thread.
    val engine = remember(extractedVideo.getOrThrow()) {
        // The six lambdas are positional, so their order must match the engine constructor. Each
        // one posts its state change through SwingUtilities.invokeLater rather than writing
        // Compose state directly.
        TutorialPlaybackEngine(
            extractedVideo.getOrThrow(),
            { duration ->
                SwingUtilities.invokeLater {
                    // The first callback enables the controls and clears any earlier error, so a
                    // later success hides a previous failure message.
                    ready = true
                    durationMillis = duration
                    playbackError = null
                }
            },
            { position ->
                SwingUtilities.invokeLater {
                    positionMillis = position
                }
            },
            { isPlaying ->
                SwingUtilities.invokeLater {
                    playing = isPlaying
                }
            },
            { decodedFrame, framePosition ->
                SwingUtilities.invokeLater {
                    // The frame and its position are set in the same posted task, so the image and
                    // the time label change together.
                    frame = decodedFrame
                    positionMillis = framePosition
                }
            },
            {
                SwingUtilities.invokeLater {
                    // Clearing the frame makes the Image fall back to the cover bitmap.
                    frame = null
                }
            },
            {
                SwingUtilities.invokeLater {
                    // The last callback disables both controls and shows a fixed message below the
                    // controls row.
                    ready = false
                    playing = false
                    playbackError =
                        "\u89c6\u9891\u6682\u65f6\u65e0\u6cd5\u64ad\u653e\uff0c\u8bf7\u8054\u7cfb\u5ba2\u670d\u3002"
                }
            }
        )
    }
    // Keyed on the engine, so the engine is disposed when it is replaced or when the player leaves
    // composition.
    DisposableEffect(engine) {
        onDispose { engine.dispose() }
    }

    // While the user drags the slider, show the drag position instead of the playback position.
    val timelineFraction = scrubFraction
        ?: if (durationMillis > 0.0) (positionMillis / durationMillis).toFloat().coerceIn(0f, 1f) else 0f

    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        color = WindowsPokerColors.dark1,
        border = BorderStroke(1.dp, WindowsPokerColors.dark3)
    ) {
        Column {
            // Clicking the video area does the same as the play button, and only once the first
            // callback has set ready.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f)
                    .background(WindowsPokerColors.dark0)
                    .clickable(enabled = ready, onClick = engine::togglePlayback),
                contentAlignment = Alignment.Center
            ) {
                Image(
                    bitmap = frame ?: cover.getOrThrow(),
                    contentDescription = "\u6559\u5b66\u89c6\u9891",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
                // The overlay shows whenever playback is not active, including before the engine
                // is ready.
                if (!playing) {
                    Surface(
                        shape = RoundedCornerShape(100.dp),
                        color = WindowsPokerColors.dark0.copy(alpha = 0.82f)
                    ) {
                        Icon(
                            Icons.Filled.PlayArrow,
                            contentDescription = "\u64ad\u653e",
                            tint = WindowsPokerColors.primary6,
                            modifier = Modifier.padding(18.dp).size(46.dp)
                        )
                    }
                }
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(58.dp)
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                IconButton(onClick = engine::togglePlayback, enabled = ready) {
                    Icon(
                        imageVector = if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        contentDescription = if (playing) "\u6682\u505c" else "\u64ad\u653e",
                        tint = if (ready) WindowsPokerColors.primary6 else WindowsPokerColors.dark4,
                        modifier = Modifier.size(28.dp)
                    )
                }
                // The thumb shows positionMillis / durationMillis; for example, 30000 / 120000
                // gives 0.25. While the user drags, onValueChange stores the drag value instead.
                // When the drag ends, the engine seeks to that fraction and scrubFraction is
                // cleared, so the thumb follows playback again.
                Slider(
                    value = timelineFraction,
                    enabled = ready && durationMillis > 0.0,
                    onValueChange = { fraction ->
                        scrubFraction = fraction
                    },
                    onValueChangeFinished = {
                        engine.seekToFraction(scrubFraction ?: timelineFraction)
                        scrubFraction = null
                    },
                    modifier = Modifier.weight(1f),
                    colors = SliderDefaults.colors(
                        thumbColor = WindowsPokerColors.primary6,
                        activeTrackColor = WindowsPokerColors.primary6,
                        inactiveTrackColor = WindowsPokerColors.dark3,
                        disabledThumbColor = WindowsPokerColors.dark4,
                        disabledActiveTrackColor = WindowsPokerColors.dark3,
                        disabledInactiveTrackColor = WindowsPokerColors.dark2
                    )
                )
                // Renders position and duration, for example 65000 and 120000 ms as 01:05/02:00.
                Text(
                    "${formatVideoTime(positionMillis)}/${formatVideoTime(durationMillis)}",
                    color = WindowsPokerColors.dark6,
                    fontSize = 13.sp
                )
            }

            // Only present after the failure callback sets a message; the first callback clears it
            // again.
            playbackError?.let { message ->
                Text(
                    message,
                    modifier = Modifier.padding(start = 18.dp, end = 18.dp, bottom = 14.dp),
                    color = WindowsPokerColors.danger6,
                    fontSize = 14.sp
                )
            }
        }
    }
}

/**
 * With a limit of 1: attempt 0 and not ready gives true, attempt 1 gives false, and wasReady true
 * never retries.
 */
fun shouldRetryTutorialPlayback(attempt: Int, wasReady: Boolean): Boolean =
    !wasReady && attempt < TUTORIAL_STARTUP_RETRY_COUNT

@Composable
private fun VideoUnavailableCard(modifier: Modifier) {
    // Uses the same shape, colours and 16:9 area as the player, so the layout stays the same when
    // loading fails.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        color = WindowsPokerColors.dark1,
        border = BorderStroke(1.dp, WindowsPokerColors.dark3)
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .background(WindowsPokerColors.dark0),
            contentAlignment = Alignment.Center
        ) {
            Text(
                "\u89c6\u9891\u6682\u65f6\u65e0\u6cd5\u52a0\u8f7d\uff0c\u8bf7\u91cd\u65b0\u5b89\u88c5\u5ba2\u6237\u7aef\u3002",
                color = WindowsPokerColors.danger6,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * checkNotNull throws if the resource is missing. This exception, and any thrown while reading or
 * converting the image, is caught by the runCatching around the call, which leads to the
 * unavailable card.
 */
private fun loadTutorialCover(): ImageBitmap {
    return checkNotNull(
        WindowsTutorialVideoResource::class.java
            .getResourceAsStream("/media/windows-desktop-tutorial-cover.png")
    ).use { input -> ImageIO.read(input).toComposeImageBitmap() }
}

/**
 * Negative input is clamped to 0, and seconds are rounded, not truncated. For example, 125600 ms
 * is 125.6 s, which rounds to 126 and prints as 02:06. Minutes are not split into hours, so 3700 s
 * prints as 61:40.
 */
private fun formatVideoTime(milliseconds: Double): String {
    val totalSeconds = (milliseconds.coerceAtLeast(0.0) / 1_000.0).roundToLong()
    return "%02d:%02d".format(totalSeconds / 60, totalSeconds % 60)
}
