/*
 * Turns an RGBA8888 frame into a planar RGB float tensor letterboxed to the detection model's
 * input size. prepare first gets the letterbox transform for the frame and model. It then fills
 * either a fresh buffer or a caller-supplied one by nearest-neighbour sampling of the frame. It
 * returns the tensor together with that transform, so later code can map model coordinates back
 * onto the frame.
 */
package com.velvitix.recognition.windows.detection.onnx

import com.velvitix.recognition.core.model.DetectionLetterboxTransform
import com.velvitix.recognition.core.model.DetectionModelSpec
import com.velvitix.recognition.windows.frame.FrameImage
import com.velvitix.recognition.windows.frame.FramePixelFormat

internal class OnnxFramePreprocessor {
    fun prepare(
        frame: FrameImage,
        modelSpec: DetectionModelSpec,
        reusableInput: FloatArray? = null,
    ): OnnxPreparedInput {
        require(frame.pixelFormat == FramePixelFormat.RGBA8888) {
            "ONNX preprocessor only supports RGBA8888 frames"
        }

        val transform = DetectionLetterboxTransform.compute(
            originalWidth = frame.width,
            originalHeight = frame.height,
            modelSpec = modelSpec,
        )
        val width = transform.modelInputWidth
        val height = transform.modelInputHeight
        val planeSize = width * height
        // A reused buffer must hold exactly three planes. It is zeroed because the loop below
        // never writes padding pixels.
        val input = reusableInput?.also {
            require(it.size == planeSize * 3) { "reusable ONNX input has unexpected size" }
            it.fill(0f)
        } ?: FloatArray(3 * planeSize)

        frame.readPixels { bytes ->
            for (y in 0 until height) {
                for (x in 0 until width) {
                    val outputIndex = y * width + x
                    // Letterbox padding is left at zero; only the scaled image area is sampled.
                    val insidePadding =
                        x < transform.padLeft ||
                            x >= transform.padLeft + transform.scaledWidth ||
                            y < transform.padTop ||
                            y >= transform.padTop + transform.scaledHeight
                    if (insidePadding) {
                        continue
                    }

                    // Nearest-neighbour mapping back into the frame: with padLeft 10 and scale
                    // 0.5, x 16 reads source column 12. The clamp keeps rounding at the scaled
                    // edge inside the frame.
                    val sourceX = ((x - transform.padLeft) / transform.scale).toInt()
                        .coerceIn(0, frame.width - 1)
                    val sourceY = ((y - transform.padTop) / transform.scale).toInt()
                        .coerceIn(0, frame.height - 1)
                    // Uses rowStride rather than width, so rows that carry extra bytes at the end
                    // are stepped over correctly.
                    val sourceOffset = sourceY * frame.rowStride +
                        sourceX * frame.pixelFormat.bytesPerPixel

                    // R, G and B go into separate planes at offsets 0, planeSize and 2 *
                    // planeSize, and the fourth byte is not read. A byte of -1 becomes 255 and
                    // then 1.0.
                    input[outputIndex] = bytes[sourceOffset].unsigned() / 255f
                    input[planeSize + outputIndex] = bytes[sourceOffset + 1].unsigned() / 255f
                    input[2 * planeSize + outputIndex] = bytes[sourceOffset + 2].unsigned() / 255f
                }
            }
        }

        // The shape is batch 1, three channels, then height and width, which matches the plane
        // layout written above.
        return OnnxPreparedInput(
            input = OnnxTensorInput(
                data = input,
                shape = longArrayOf(1, 3, height.toLong(), width.toLong()),
            ),
            transform = transform,
        )
    }

    private fun Byte.unsigned(): Int = toInt() and 0xff
}
