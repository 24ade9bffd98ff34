/*
 * Copies regions of a source frame into a square canvas, following the tile list of a packing
 * manifest. Each tile's source box is scaled onto its packed box by nearest-neighbour sampling.
 * Canvas areas covered by no tile stay zero bytes, and where tiles overlap, later tiles overwrite
 * earlier ones. The result keeps the source pixel format, timestamp and source, with rows packed
 * tightly.
 */
package com.velvitix.recognition.windows.preprocess

import com.velvitix.recognition.core.preprocess.PackingManifest
import com.velvitix.recognition.windows.frame.FrameImage

class WindowsPackedFrameComposer {
    fun compose(
        source: FrameImage,
        manifest: PackingManifest,
    ): FrameImage {
        val bytesPerPixel = source.pixelFormat.bytesPerPixel
        val canvasSize = manifest.canvasSize
        val output = ByteArray(canvasSize * canvasSize * bytesPerPixel)
        source.readPixels { input ->
            for (tile in manifest.tiles) {
                val src = tile.sourceBBox
                val dst = tile.packedBBox
                // Skipping empty boxes also avoids dividing by a zero destination height or width
                // below.
                if (src.isEmpty() || dst.isEmpty()) {
                    continue
                }
                for (y in 0 until dst.height) {
                    // Maps each destination row back to a source row, e.g. src top 10, height 100,
                    // dst height 50, y 3 gives row 16; coercion keeps it inside the exclusive
                    // bottom.
                    val sourceY = (src.top + y.toDouble() * src.height / dst.height).toInt()
                        .coerceIn(src.top, src.bottom - 1)
                    for (x in 0 until dst.width) {
                        val sourceX = (src.left + x.toDouble() * src.width / dst.width).toInt()
                            .coerceIn(src.left, src.right - 1)
                        // The source may have padded rows, so it uses its own row stride, while
                        // the target uses canvasSize times bytes per pixel.
                        val sourceOffset = sourceY * source.rowStride + sourceX * bytesPerPixel
                        val targetOffset = ((dst.top + y) * canvasSize + dst.left + x) * bytesPerPixel
                        input.copyInto(
                            destination = output,
                            destinationOffset = targetOffset,
                            startIndex = sourceOffset,
                            endIndex = sourceOffset + bytesPerPixel,
                        )
                    }
                }
            }
        }
        return FrameImage.wrapOwned(
            width = canvasSize,
            height = canvasSize,
            pixelFormat = source.pixelFormat,
            bytes = output,
            rowStride = canvasSize * bytesPerPixel,
            timestampMs = source.timestampMs,
            source = source.source,
        )
    }
}
