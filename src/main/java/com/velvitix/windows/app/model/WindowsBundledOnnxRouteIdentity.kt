/*
 * Plain value holding one bundled route's resource path, expected SHA-256 and detection spec.
 */
package com.velvitix.windows.app.model

import com.velvitix.recognition.core.model.DetectionModelSpec

data class WindowsBundledOnnxRouteIdentity(
    val resourcePath: String,
    val sha256: String,
    val spec: DetectionModelSpec,
)
