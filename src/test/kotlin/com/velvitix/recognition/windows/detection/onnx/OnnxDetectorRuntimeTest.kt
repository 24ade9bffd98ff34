/*
 * Writes a three-box ONNX model with TinyYoloOnnxModel, runs OnnxDetectorRuntime on a synthetic
 * 200x200 frame, and checks the detections. The checks cover the score threshold, the letterbox
 * mapping back to frame fractions, the detector's and final labels, and joker reclassification.
 * Each test calls detect() again, writing the model into that test's temporary directory.
 */
package com.velvitix.recognition.windows.detection.onnx

import com.velvitix.recognition.core.inference.ModelRouteKey
import com.velvitix.recognition.core.inference.RecognizedCardModel
import com.velvitix.recognition.windows.detection.DetectorModelDescriptor
import com.velvitix.recognition.windows.detection.DetectorRuntimeResult
import com.velvitix.recognition.windows.frame.FrameImage
import com.velvitix.recognition.windows.frame.FramePixelFormat
import com.velvitix.recognition.windows.frame.FrameSourceDescriptor
import com.velvitix.recognition.windows.frame.FrameSourceKind
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir

class OnnxDetectorRuntimeTest {
    @TempDir
    lateinit var dir: Path

    // A white 200x200 frame, dark red where the joker box lies. The 1280x640 input letterboxes it
    // at scale 3.2 with 320 columns of padding on each side, so a frame x maps to 0.25 + 0.5 x in
    // the model input and y stays y.
    private fun detect(): DetectorRuntimeResult {
        // Worked example for the first box: model x runs from 0.375 - 0.075 = 0.3 to 0.45. With
        // frame x = (model x - 0.25) / 0.5, that is 0.1 to 0.4, a width of 0.3. y runs from 0.3 to
        // 0.7 unchanged, which gives the expected 0.1, 0.3, 0.3, 0.4.
        val model = TinyYoloOnnxModel.write(
            dir.resolve("tiny.onnx"),
            listOf(
                TinyYoloOnnxModel.Box(classId = 0, centerX = 0.375f, centerY = 0.5f, width = 0.15f, height = 0.4f),
                TinyYoloOnnxModel.Box(classId = 27, centerX = 0.625f, centerY = 0.5f, width = 0.15f, height = 0.4f),
                TinyYoloOnnxModel.Box(classId = 13, centerX = 0.5f, centerY = 0.1f, width = 0.05f, height = 0.05f, score = 0.3f),
            ),
        )
        // Every byte is 0xFF, so each pixel starts opaque white.
        val bytes = ByteArray(200 * 200 * 4) { -1 }
        // Rows 50 to 149 and columns 110 to 189 are frame fractions 0.55 to 0.95 across and 0.25
        // to 0.75 down. That covers the second box (0.6 to 0.9, 0.3 to 0.7). Alpha stays 0xFF.
        for (y in 50 until 150) for (x in 110 until 190) {
            val offset = (y * 200 + x) * 4
            bytes[offset] = 150.toByte(); bytes[offset + 1] = 20; bytes[offset + 2] = 20
        }
        // The stride of 800 is 200 pixels times 4 bytes.
        val frame = FrameImage(200, 200, FramePixelFormat.RGBA8888, bytes, 800, 0L, FrameSourceDescriptor(FrameSourceKind.SYNTHETIC, "onnx-test"))
        // use closes the frame and then the runtime after detection; only the result leaves the
        // block.
        return OnnxDetectorRuntime().use { runtime ->
            runtime.load(DetectorModelDescriptor.localTestModel(model.toString()))
            frame.use { runtime.detect(it, ModelRouteKey.LEGACY_FULL) }
        }
    }

    private fun RecognizedCardModel.frameBox() = listOf(bounds.x, bounds.y, bounds.width, bounds.height)

    @Test
    fun `maps detections back through the letterbox with the spec's labels`() {
        val result = detect()
        // The result reports the frame's own size, not the 1280x640 model input.
        assertEquals(200 to 200, result.imageWidth to result.imageHeight)
        // The 0.3 score falls under the threshold; the others keep their classes' labels.
        assertEquals(listOf("RA", "X"), result.cards.map { it.originalLabel })
        val expected = listOf(listOf(0.1f, 0.3f, 0.3f, 0.4f), listOf(0.6f, 0.3f, 0.3f, 0.4f))
        result.cards.map { it.frameBox() }.zip(expected).forEach { (actual, wanted) ->
            actual.zip(wanted).forEach { (a, w) -> assertEquals(w, a, 1e-4f) }
        }
        // For class 0 the detector's label "RA" and the final label "A" differ, while the class id
        // stays 0.
        assertEquals("A" to 0, result.cards[0].label to result.cards[0].classId)
    }

    @Test
    fun `joker reclassification sets the final label and keeps the detector's`() {
        // The second detection comes from class 27. Reclassification changes its final label and
        // class id to 26, but originalLabel keeps the detector's "X".
        val joker = detect().cards[1]
        assertEquals("X", joker.originalLabel)
        assertEquals("大王", joker.label)
        assertEquals(26, joker.classId)
    }
}
