/*
 * Plays back a directory of png, jpg or jpeg images as frames, in file-name order fixed at
 * construction. start rewinds and must come before nextFrame, which decodes one file per call into
 * RGBA bytes and returns null once all files are served. stop only changes the state, so a later
 * start replays from the first file.
 */
package com.velvitix.recognition.windows.frame

import java.io.File
import javax.imageio.ImageIO

class ReplayFrameSource(private val directory: File) : FrameSource {
    /**
     * Extension matching ignores case, and sorting is by plain string, so frame10.png comes before
     * frame2.png.
     */
    private val frames =
        directory.listFiles()
            ?.filter { file ->
                file.isFile && file.extension.lowercase() in supportedExtensions
            }
            ?.sortedBy { file -> file.name }
            .orEmpty()

    private var nextIndex = 0
    override val descriptor = FrameSourceDescriptor(FrameSourceKind.REPLAY, directory.absolutePath)
    override var state: FrameSourceState = FrameSourceState.CREATED
        private set

    init {
        require(directory.isDirectory) { "replay path must be a directory" }
        require(frames.isNotEmpty()) { "replay directory must contain png, jpg, or jpeg frames" }
    }

    override fun start(): FrameSourceState {
        nextIndex = 0
        state = FrameSourceState.STARTED
        return state
    }

    override fun nextFrame(): FrameImage? {
        check(state == FrameSourceState.STARTED) { "replay frame source must be started" }
        // Past the end the index stays put, so every further call returns null.
        val frame = frames.getOrNull(nextIndex) ?: return null
        nextIndex += 1
        // The timestamp is the 1-based position, not a clock: the third file gets 3.
        return frame.toFrameImage(timestampMs = nextIndex.toLong())
    }

    override fun stop(): FrameSourceState {
        state = FrameSourceState.STOPPED
        return state
    }

    private fun File.toFrameImage(timestampMs: Long): FrameImage {
        // ImageIO returns null for an unreadable format, and this turns it into an
        // IllegalStateException naming the file.
        val image = ImageIO.read(this) ?: error("failed to read replay frame: ${absolutePath}")
        val width = image.width
        val height = image.height
        // Rows carry no padding: a 640-pixel-wide image has a 2560-byte stride.
        val stride = width * FramePixelFormat.RGBA8888.bytesPerPixel
        val bytes = ByteArray(stride * height)
        var offset = 0

        // Repack each ARGB pixel into R, G, B, A byte order.
        for (y in 0 until height) {
            for (x in 0 until width) {
                val argb = image.getRGB(x, y)
                bytes[offset] = (argb shr 16 and 0xFF).toByte()
                offset += 1
                bytes[offset] = (argb shr 8 and 0xFF).toByte()
                offset += 1
                bytes[offset] = (argb and 0xFF).toByte()
                offset += 1
                bytes[offset] = (argb ushr 24 and 0xFF).toByte()
                offset += 1
            }
        }

        return FrameImage(
            width = width,
            height = height,
            pixelFormat = FramePixelFormat.RGBA8888,
            bytes = bytes,
            rowStride = stride,
            timestampMs = timestampMs,
            source = FrameSourceDescriptor(FrameSourceKind.REPLAY, name),
        )
    }

    private companion object {
        val supportedExtensions = setOf("png", "jpg", "jpeg")
    }
}
