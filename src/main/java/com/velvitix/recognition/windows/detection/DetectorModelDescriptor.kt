/*
 * Describes one detector model to load: its path, detection spec, label set, origin, and optional
 * expected hash and in-memory byte provider.
 */
package com.velvitix.recognition.windows.detection

import com.velvitix.recognition.core.model.DetectionModelSpec

data class DetectorModelDescriptor(
    val modelPath: String,
    val modelSpec: DetectionModelSpec,
    val labelSetId: String,
    val source: DetectorModelSource,
    val classOrderDigest: String = "class_order:b223f6bf",
    val expectedSha256: String? = null,
    val modelBytesProvider: (() -> ByteArray)? = null,
) {
    companion object {
        /**
         * Builds a test-fixture descriptor for the given path using the bundled rectangular YOLO11
         * default spec, leaving expectedSha256 and modelBytesProvider null.
         */
        fun localTestModel(path: String): DetectorModelDescriptor {
            return DetectorModelDescriptor(
                modelPath = path,
                modelSpec = DetectionModelSpec.bundledYolo11RectangularDefault(),
                labelSetId = "label_set:b223f6bf",
                source = DetectorModelSource.TEST_FIXTURE,
            )
        }
    }
}
