package com.velvitix.recognition.windows.detection.onnx

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.Path

/**
 * Test helper: writes a tiny ONNX model (opset 13) in the YOLO11 layout the detector reads. Its
 * input "images" is float [1, 3, h, w] with symbolic h and w, so one file serves any model spec
 * size; its output "output0" is float [1, 32, N] and always holds the given boxes (the input only
 * feeds ReduceMean, Sub and Add, which add zero). Boxes are centre and size in fractions of the
 * model input; a class id indexes CardLabels.byClassId. Build a descriptor over the file with
 * DetectorModelDescriptor.localTestModel(path) (1280x640 input), copying in another
 * DetectionModelSpec for other input sizes.
 */
object TinyYoloOnnxModel {
    data class Box(val classId: Int, val centerX: Float, val centerY: Float, val width: Float, val height: Float, val score: Float = 0.9f)

    fun write(file: Path, boxes: List<Box>): Path {
        val anchors = boxes.size
        val values = FloatArray(32 * anchors)
        // Channel-major: row r of anchor a sits at r * anchors + a.
        boxes.forEachIndexed { anchor, box ->
            listOf(box.centerX, box.centerY, box.width, box.height).forEachIndexed { row, value -> values[row * anchors + anchor] = value }
            values[(4 + box.classId) * anchors + anchor] = box.score
        }
        val raw = ByteBuffer.allocate(values.size * 4).order(ByteOrder.LITTLE_ENDIAN).apply { asFloatBuffer().put(values) }.array()
        val model = Proto().int(1, 8).message(8) { int(2, 13) }.message(7) {
            node("ReduceMean", listOf("images"), "mean") { message(5) { string(1, "keepdims"); int(3, 0); int(20, 2) } }
            node("Sub", listOf("mean", "mean"), "zero")
            node("Add", listOf("boxes", "zero"), "output0")
            string(2, "tiny_yolo")
            message(5) { listOf(1, 32, anchors).forEach { int(1, it) }; int(2, 1); string(8, "boxes"); bytes(9, raw) }
            tensorInfo(11, "images", listOf(1, 3, "h", "w"))
            tensorInfo(12, "output0", listOf(1, 32, anchors))
        }
        Files.write(file, model.toByteArray())
        return file
    }

    private fun Proto.node(opType: String, inputs: List<String>, output: String, extra: Proto.() -> Unit = {}) = message(1) {
        inputs.forEach { string(1, it) }
        string(2, output)
        string(4, opType)
        extra()
    }

    // ValueInfoProto with a float tensor type; Int dimensions are fixed, String ones symbolic.
    private fun Proto.tensorInfo(field: Int, name: String, dims: List<Any>) = message(field) {
        string(1, name)
        message(2) {
            message(1) {
                int(1, 1)
                message(2) { dims.forEach { dim -> message(1) { if (dim is Int) int(1, dim) else string(2, dim.toString()) } } }
            }
        }
    }

    /** Protobuf wire encoding of the few field kinds the model needs. */
    private class Proto {
        private val out = ByteArrayOutputStream()

        private fun varint(value: Long) {
            var rest = value
            while (rest and 0x7fL.inv() != 0L) {
                out.write(((rest and 0x7f) or 0x80).toInt())
                rest = rest ushr 7
            }
            out.write(rest.toInt())
        }

        fun int(field: Int, value: Number) = apply { varint((field shl 3).toLong()); varint(value.toLong()) }

        fun bytes(field: Int, value: ByteArray) = apply {
            varint(((field shl 3) or 2).toLong())
            varint(value.size.toLong())
            out.write(value)
        }

        fun string(field: Int, value: String) = bytes(field, value.toByteArray())

        fun message(field: Int, build: Proto.() -> Unit) = bytes(field, Proto().apply(build).toByteArray())

        fun toByteArray(): ByteArray = out.toByteArray()
    }
}
