/*
 * Maps each route key to a bundled encrypted ONNX resource, its expected SHA-256 and a detection
 * spec, all held in one insertion-ordered map. Descriptors built from that map carry a lambda that
 * decrypts the resource through WindowsOnnxModelCrypto. The same map feeds the route identities
 * and a digest of the whole setup. The full-fallback entry also serves as the default descriptor.
 */
package com.velvitix.windows.app.model

import com.velvitix.recognition.core.inference.ModelRouteKey
import com.velvitix.recognition.core.model.DetectionModelArchitecture
import com.velvitix.recognition.core.model.DetectionModelSpec
import com.velvitix.recognition.windows.detection.DetectorModelDescriptor
import com.velvitix.recognition.windows.detection.DetectorModelSource
import java.security.MessageDigest
import kotlin.text.Charsets

object WindowsBundledOnnxModelLocator {
    /**
     * The FULL_FALLBACK entry reuses this and DEFAULT_SHA256, so the public defaults and the map
     * stay in step.
     */
    const val DEFAULT_RESOURCE_PATH: String = "models/full-fallback.onnx.enc"
    const val DEFAULT_SHA256: String = "b7b12ef7844a37cd97abbc1f0dec24eae5408dd2198e27bc45c75b130d68c1f9"

    /**
     * Shared by every route and also folded into strategyDigest, so changing it changes that
     * digest.
     */
    private const val DEFAULT_LABEL_SET_ID = "label_set:b223f6bf"

    /**
     * linkedMapOf keeps insertion order, which fixes the order of the derived maps and the line
     * order hashed in strategyDigest.
     */
    private val ROUTE_MODELS = linkedMapOf(
        ModelRouteKey.PACKED_320 to BundledRouteModel(
            resourcePath = "models/packed-320.onnx.enc",
            sha256 = "480c70c5697a0de16f70c3710567c3f03bf84a9125ffe0a391eb3935ebcde275",
            spec = DetectionModelSpec(DetectionModelArchitecture.YOLO11, 320, 320),
        ),
        ModelRouteKey.PACKED_640 to BundledRouteModel(
            resourcePath = "models/packed-640.onnx.enc",
            sha256 = "22ef3df67850f50b17a1cb4ca0752e102c682f78b68433fe6c56cde830f885b7",
            spec = DetectionModelSpec(DetectionModelArchitecture.YOLO11, 640, 640),
        ),
        ModelRouteKey.FULL_FALLBACK to BundledRouteModel(
            resourcePath = DEFAULT_RESOURCE_PATH,
            sha256 = DEFAULT_SHA256,
            spec = DetectionModelSpec.bundledYolo11RectangularDefault(),
        ),
    )

    /**
     * getValue throws NoSuchElementException if FULL_FALLBACK is ever removed from ROUTE_MODELS;
     * builds every descriptor just to return one.
     */
    fun defaultModelDescriptor(): DetectorModelDescriptor =
        routeModelDescriptors().getValue(ModelRouteKey.FULL_FALLBACK)

    /**
     * Builds new descriptors on each call; each trailing lambda captures its own route's resource
     * path, so running it reads and decrypts that resource again every time.
     */
    fun routeModelDescriptors(): Map<ModelRouteKey, DetectorModelDescriptor> = ROUTE_MODELS.mapValues { (_, bundled) ->
        DetectorModelDescriptor(
            modelPath = bundled.resourcePath,
            modelSpec = bundled.spec,
            labelSetId = DEFAULT_LABEL_SET_ID,
            source = DetectorModelSource.BUNDLED,
            classOrderDigest = "class_order:b223f6bf",
            expectedSha256 = bundled.sha256,
        ) {
            WindowsOnnxModelCrypto.decryptResource(bundled.resourcePath)
        }
    }

    /**
     * Hashes one line per route, with fields joined by ':' and lines by '\n' in map order. For
     * example, the 320 route line holds its wire value, 'models/packed-320.onnx.enc', its hash,
     * the architecture wire value, then 320:320. Changing any path, hash, spec, label set, class
     * order or entry order gives a different hex digest. The class-order literal here must match
     * the one in routeModelDescriptors.
     */
    fun strategyDigest(): String = sha256(
        ROUTE_MODELS.entries.joinToString("\n") { (route, model) ->
            listOf(
                route.wireValue,
                model.resourcePath,
                model.sha256,
                model.spec.architecture.wireValue,
                model.spec.inputWidth,
                model.spec.inputHeight,
                DEFAULT_LABEL_SET_ID,
                "class_order:b223f6bf",
            ).joinToString(":")
        },
    )

    /**
     * Exposes path, hash and spec per route without the decrypting lambda; label set and class
     * order are not included.
     */
    fun routeIdentities(): Map<ModelRouteKey, WindowsBundledOnnxRouteIdentity> =
        ROUTE_MODELS.mapValues { (_, model) ->
            WindowsBundledOnnxRouteIdentity(
                resourcePath = model.resourcePath,
                sha256 = model.sha256,
                spec = model.spec,
            )
        }

    /**
     * Returns 64 lowercase hex characters, two per digest byte, the same format as the sha256
     * constants above.
     */
    fun sha256(bytes: ByteArray): String {
        val messageDigest = MessageDigest.getInstance("SHA-256")
        messageDigest.update(bytes)
        return messageDigest.digest().joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    /**
     * Private text overload: encodes as UTF-8, then hashes in a single digest call.
     */
    private fun sha256(value: String): String {
        val messageDigest = MessageDigest.getInstance("SHA-256")
        return messageDigest.digest(value.toByteArray(Charsets.UTF_8)).joinToString(separator = "") { byte ->
            "%02x".format(byte)
        }
    }

    /**
     * Row type of ROUTE_MODELS; callers only see it through descriptors and
     * WindowsBundledOnnxRouteIdentity.
     */
    private data class BundledRouteModel(
        val resourcePath: String,
        val sha256: String,
        val spec: DetectionModelSpec,
    )
}
