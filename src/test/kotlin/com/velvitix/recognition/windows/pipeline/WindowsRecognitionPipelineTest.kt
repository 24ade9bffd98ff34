/*
 * Builds WindowsRecognitionPipeline end to end from replayed PNG frames, the tiny ONNX model, the
 * bundled preprocess and business Lua scripts, and a reporter that records event names. The first
 * frame is planned as a packed canvas, detected on the 320 route, mapped back to frame fractions
 * and postprocessed into a display payload. The second frame is dropped by the preprocess cadence.
 * Preprocess and postprocess get the same area snapshot.
 */
package com.velvitix.recognition.windows.pipeline

import com.velvitix.recognition.core.diagnostics.RecognitionDiagnosticsEvent
import com.velvitix.recognition.core.host.RecognitionDiagnosticsReporter
import com.velvitix.recognition.core.inference.ModelRouteKey
import com.velvitix.recognition.core.model.DetectionModelSpec
import com.velvitix.recognition.core.preprocess.NativeRelativeRect
import com.velvitix.recognition.windows.detection.DetectorModelDescriptor
import com.velvitix.recognition.windows.detection.onnx.OnnxDetectorRuntime
import com.velvitix.recognition.windows.detection.onnx.TinyYoloOnnxModel
import com.velvitix.recognition.windows.frame.ReplayFrameSource
import com.velvitix.recognition.windows.postprocess.WindowsBusinessLuaPostprocessor
import com.velvitix.recognition.windows.postprocess.WindowsLuaInputBuilder
import com.velvitix.recognition.windows.preprocess.WindowsFramePreprocessCoordinator
import com.velvitix.recognition.windows.preprocess.WindowsPreprocessLuaEngine
import com.velvitix.recognition.windows.preprocess.WindowsRecognitionAreaSnapshot
import com.velvitix.recognition.windows.preprocess.WindowsRecognitionGameContext
import com.velvitix.windows.app.runtime.WindowsClasspathLuaScriptSource
import com.velvitix.windows.app.runtime.WindowsClasspathPreprocessLuaScriptSource
import java.awt.Color
import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class WindowsRecognitionPipelineTest {
    @TempDir
    lateinit var dir: Path

    /**
     * dealerHand covers y 0.7 to 1.0. The cards at y 360 to 450 of 480 (0.75 to 0.9375) lie inside
     * it.
     */
    private val areas = WindowsRecognitionAreaSnapshot(areas = mapOf("dealerHand" to NativeRelativeRect(0.0, 0.7, 1.0, 0.3)))

    // Two replayed 640x480 frames: a green table with two white cards, each with a dark mark, in
    // the own hand along the bottom, at x 100..160 and 200..260, y 360..450.
    private fun replayFrames(): ReplayFrameSource {
        val frames = Files.createDirectories(dir.resolve("frames")).toFile()
        val image = BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color(20, 100, 40); fillRect(0, 0, 640, 480)
            color = Color.WHITE; fillRect(100, 360, 60, 90); fillRect(200, 360, 60, 90)
            color = Color.BLACK; fillRect(110, 370, 12, 16); fillRect(210, 370, 12, 16)
            dispose()
        }
        // Both files hold the same image, so dropping the second frame depends on timing, not on
        // content.
        listOf("f1.png", "f2.png").forEach { ImageIO.write(image, "png", frames.resolve(it)) }
        return ReplayFrameSource(frames)
    }

    // The hand scan packs each card with 20 px around it onto a 320 canvas, 8 px in and 8 px
    // apart, so the cards lie at 28..88 and 136..196 across, 28..118 down; the model sees the
    // canvas unscaled.
    private fun models(): Map<ModelRouteKey, DetectorModelDescriptor> {
        // Worked numbers: card one with padding is 100 wide, placed from 8 to 108, so the card is
        // 28 to 88 with centre 58. Card two starts at 116, so the card is 136 to 196 with centre
        // 166. Down, the padded card is 8 to 138, so the card is 28 to 118 with centre 73. All
        // values are divided by 320.
        val model = TinyYoloOnnxModel.write(
            dir.resolve("tiny.onnx"),
            listOf(
                TinyYoloOnnxModel.Box(classId = 12, centerX = 58 / 320f, centerY = 73 / 320f, width = 60 / 320f, height = 90 / 320f),
                TinyYoloOnnxModel.Box(classId = 13, centerX = 166 / 320f, centerY = 73 / 320f, width = 60 / 320f, height = 90 / 320f),
            ),
        ).toString()
        // Every route uses the same model file, because its input size is symbolic. Only the spec
        // size changes.
        fun route(width: Int, height: Int) = DetectorModelDescriptor.localTestModel(model).let {
            it.copy(modelSpec = DetectionModelSpec(it.modelSpec.architecture, width, height))
        }
        return mapOf(ModelRouteKey.PACKED_320 to route(320, 320), ModelRouteKey.PACKED_640 to route(640, 640), ModelRouteKey.FULL_FALLBACK to route(1280, 640))
    }

    @Test
    fun `a replayed frame is packed, detected, mapped back to the frame and recorded`() {
        val events = mutableListOf<String>()
        // The pipeline is given the replay source, the detector, the recording reporter, and the
        // Lua postprocessor and preprocess coordinator, each built over the shared area snapshot.
        val pipeline = WindowsRecognitionPipeline(
            frameSource = replayFrames(),
            detectorRuntime = OnnxDetectorRuntime(),
            diagnosticsReporter = object : RecognitionDiagnosticsReporter {
                override fun report(event: RecognitionDiagnosticsEvent) { events += event.name }
            },
            postprocessor = WindowsBusinessLuaPostprocessor(
                WindowsClasspathLuaScriptSource(),
                inputBuilder = WindowsLuaInputBuilder(areaSnapshotProvider = { _, _ -> areas }),
            ),
            preprocessCoordinator = WindowsFramePreprocessCoordinator(
                WindowsRecognitionGameContext(),
                WindowsPreprocessLuaEngine(WindowsClasspathPreprocessLuaScriptSource()),
                areaProvider = { _, _, _ -> areas },
            ),
        )
        pipeline.use {
            it.loadRoutes(models())
            // PACKED_640 is requested, but the result reports PACKED_320, which matches the
            // 320-wide packed canvas that the model saw.
            it.processNextFrame(ModelRouteKey.PACKED_640)!!.use { result ->
                assertEquals(ModelRouteKey.PACKED_320, result.routeKey)
                assertEquals("packed_canvas" to 320, result.coordinateSpace to result.modelInputFrame.width)
                // Worked mapping: canvas 28 to 88 goes back to frame 100 to 160, so x = 100/640 =
                // 0.15625 and width = 60/640. y = 360/480 = 0.75 and height = 90/480 = 0.1875.
                val expected = listOf(listOf(100f / 640, 0.75f, 60f / 640, 0.1875f), listOf(200f / 640, 0.75f, 60f / 640, 0.1875f))
                val boxes = result.recognizedCards.map { card -> card.bounds.let { b -> listOf(b.x, b.y, b.width, b.height) } }
                assertEquals(2, boxes.size, boxes.toString())
                // A tolerance of 0.005 is about 3.2 px across and 2.4 px down at 640x480.
                boxes.flatten().zip(expected.flatten()).forEach { (actual, wanted) -> assertEquals(wanted, actual, 0.005f) }
                assertTrue(result.postprocessResult.succeeded, result.postprocessResult.toString())
                // The two detections, classes 12 and 13, come out of postprocessing as the hand A,
                // K.
                assertEquals(listOf("A", "K"), result.displayPayload.playerInitHands)
            }
            // The second frame comes before the preprocess cadence is due again.
            assertNull(it.processNextFrame(ModelRouteKey.PACKED_640))
            // Events come in frame order: one processed, then one dropped.
            assertEquals(listOf("windows_frame_processed", "windows_frame_dropped"), events)
        }
    }
}
