/*
 * Runs card detection on frames with ONNX models, one session per model route, behind the
 * DetectorRuntime interface. loadRoutes first validates the whole route set, then builds and warms
 * up a session for each route, retrying on CPU when the preferred provider fails. Only when every
 * route is healthy does it replace the previous sessions, models and diagnostics. detect then
 * preprocesses a frame into a reused per-route buffer, runs the session, parses and filters the
 * boxes, maps them back to frame coordinates and passes them through joker colour
 * reclassification.
 */
package com.velvitix.recognition.windows.detection.onnx

import com.velvitix.recognition.core.inference.CardLabels
import com.velvitix.recognition.core.inference.ModelRouteKey
import com.velvitix.recognition.core.inference.RecognitionBounds
import com.velvitix.recognition.core.inference.RecognizedCardModel
import com.velvitix.recognition.core.inference.RouteProcessorTiming
import com.velvitix.recognition.windows.detection.DetectorModelDescriptor
import com.velvitix.recognition.windows.detection.DetectorRuntime
import com.velvitix.recognition.windows.detection.DetectorRuntimeResult
import com.velvitix.recognition.windows.frame.FrameImage
import java.io.File
import java.security.MessageDigest

/**
 * Every route's label set id and class order digest must equal these values exactly, or
 * validateModelSet rejects the load.
 */
private const val PACKED_LABEL_SET_ID = "label_set:b223f6bf"
private const val PACKED_CLASS_ORDER_DIGEST = "class_order:b223f6bf"

/**
 * The default clock turns System.nanoTime into milliseconds, so timings are monotonic but have no
 * wall-clock meaning.
 */
class OnnxDetectorRuntime internal constructor(
    private val sessionFactory: OnnxSessionFactory = OrtOnnxSessionFactory(),
    private val preprocessor: OnnxFramePreprocessor = OnnxFramePreprocessor(),
    private val outputParser: OnnxYoloOutputParser = OnnxYoloOutputParser(),
    private val jokerColorReclassifier: WindowsJokerColorReclassifier = WindowsJokerColorReclassifier(),
    private val confidenceThreshold: Float = 0.5f,
    private val nmsThreshold: Float = 0.1f,
    private val clock: () -> Long = { System.nanoTime() / 1_000_000L },
) : DetectorRuntime {
    // loadedModels, sessions and routeHealth are filled together at the end of loadRoutes and
    // cleared together by close, so after a successful load they hold the same route keys.
    private val loadedModels = linkedMapOf<ModelRouteKey, DetectorModelDescriptor>()
    private val sessions = linkedMapOf<ModelRouteKey, OnnxInferenceSession>()
    private val routeHealth = linkedMapOf<ModelRouteKey, Map<String, Any?>>()
    // One preprocessing buffer per route, created on first detect and sized from that route's
    // model input, then reused on later calls.
    private val inputWorkspaces = linkedMapOf<ModelRouteKey, FloatArray>()
    // Holds the stats of the most recent detect call only, and is reset by close.
    private var lastJokerColorStats = JokerColorReclassificationStats()

    override fun load(model: DetectorModelDescriptor) {
        loadRoutes(mapOf(ModelRouteKey.LEGACY_FULL to model))
    }

    override fun loadRoutes(models: Map<ModelRouteKey, DetectorModelDescriptor>) {
        require(models.isNotEmpty()) { "At least one ONNX model route is required" }
        validateModelSet(models)
        val replacement = linkedMapOf<ModelRouteKey, OnnxInferenceSession>()
        val healthy = linkedMapOf<ModelRouteKey, Map<String, Any?>>()
        try {
            models.forEach { (routeKey, model) ->
                val record = createHealthySession(routeKey, model)
                replacement[routeKey] = record.session
                healthy[routeKey] = record.diagnostics
            }
        } catch (error: Throwable) {
            // On any failure, the sessions created so far are closed and the error is rethrown
            // before close() runs, so the previously loaded routes stay usable.
            replacement.values.forEach { runCatching(it::close) }
            throw error
        }
        // close() also clears the cached input buffers, so a reloaded route whose input size
        // changed gets a fresh buffer of the right length.
        close()
        loadedModels.putAll(models)
        sessions.putAll(replacement)
        routeHealth.putAll(healthy)
    }

    override fun detect(frame: FrameImage, routeKey: ModelRouteKey): DetectorRuntimeResult {
        // An unknown route falls back to LEGACY_FULL when that route is loaded. With the packed
        // set loaded, LEGACY_FULL cannot be present, so an unknown route throws.
        val effectiveRoute = when {
            loadedModels.containsKey(routeKey) -> routeKey
            loadedModels.containsKey(ModelRouteKey.LEGACY_FULL) -> ModelRouteKey.LEGACY_FULL
            else -> error("ONNX model route is not loaded: ${routeKey.wireValue}")
        }
        val model = checkNotNull(loadedModels[effectiveRoute])
        val session = checkNotNull(sessions[effectiveRoute])
        val callStart = clock()
        // Three channels times the input size, for example 3 × 320 × 320 = 307,200 floats for
        // packed_320, or 3 × 1280 × 640 = 2,457,600 for full_fallback.
        val inputLength = 3 * model.modelSpec.inputWidth * model.modelSpec.inputHeight
        val workspace = inputWorkspaces.getOrPut(effectiveRoute) { FloatArray(inputLength) }
        val prepared = preprocessor.prepare(frame, model.modelSpec, workspace)
        val preprocessDoneAt = clock()
        val output = session.run(prepared.input)
        val rawDetections = outputParser.parse(
            output = output,
            modelSpec = model.modelSpec,
            confidenceThreshold = confidenceThreshold,
            nmsThreshold = nmsThreshold,
        )
        // Detections whose class id has no entry in CardLabels.byClassId are dropped here instead
        // of failing the call.
        val cards = rawDetections.mapNotNull { detection ->
            val label = CardLabels.byClassId[detection.classId] ?: return@mapNotNull null
            val bounds = prepared.transform.toOriginalBounds(detection)
            RecognizedCardModel(
                rawLabel = label,
                confidence = detection.confidence,
                bounds = RecognitionBounds(bounds.x, bounds.y, bounds.width, bounds.height),
                classId = detection.classId,
            )
        }
        val reclassified = jokerColorReclassifier.reclassifyWithStats(frame, cards)
        lastJokerColorStats = reclassified.stats
        val callEndedAt = clock()
        // Worked timing: with callStart 100, preprocessDoneAt 112 and callEndedAt 140,
        // preprocessMs is 12 and detectorInferenceMs is 28, which covers inference, parsing and
        // reclassification. Both total fields are 40.
        return DetectorRuntimeResult(
            cards = reclassified.cards,
            imageWidth = frame.width,
            imageHeight = frame.height,
            routeKey = routeKey,
            timing = RouteProcessorTiming(
                routeProcessorBodyMs = callEndedAt - callStart,
                detectorTotalMs = callEndedAt - callStart,
                detectorInferenceMs = callEndedAt - preprocessDoneAt,
                preprocessMs = preprocessDoneAt - callStart,
                processorInstanceId = "onnx-${session.executionProvider}-${routeKey.wireValue}-${System.identityHashCode(session)}",
            ),
        )
    }

    // Session close failures are swallowed, so every session is attempted and all state is still
    // cleared.
    override fun close() {
        sessions.values.forEach { runCatching(it::close) }
        sessions.clear()
        loadedModels.clear()
        routeHealth.clear()
        inputWorkspaces.clear()
        lastJokerColorStats = JokerColorReclassificationStats()
    }

    // Route keys are exposed by their wire value, each mapped to the diagnostics recorded during
    // its warmup.
    override fun runtimeDiagnostics(): Map<String, Any> {
        return mapOf(
            "routes" to routeHealth.mapKeys { it.key.wireValue },
            "joker_color" to lastJokerColorStats.toPayload(),
        )
    }

    private fun createHealthySession(
        routeKey: ModelRouteKey,
        model: DetectorModelDescriptor,
    ): HealthySession {
        // The preferred session is tried first. A failure when creating it propagates directly;
        // only a warmup failure leads to the CPU retry below.
        val preferred = createSession(model, cpuOnly = false)
        return try {
            val warmupResult = warmup(preferred, model)
            HealthySession(
                session = preferred,
                diagnostics = mapOf(
                    "provider" to preferred.executionProvider,
                    "warmup_ms" to warmupResult.durationMs,
                    "output_shape" to warmupResult.outputShape.toList(),
                    "health" to "ready",
                    "fallback_reason" to null,
                ),
            )
        } catch (error: Throwable) {
            runCatching(preferred::close)
            // JVM Errors such as OutOfMemoryError are rethrown at once, without a CPU retry.
            if (error is Error) throw error
            val preferredProvider = preferred.executionProvider
            // When the preferred session already reports the cpu provider, a CPU retry would
            // repeat the same setup, so the route fails immediately.
            if (preferred.executionProvider.equals("cpu", ignoreCase = true)) {
                throw unhealthyRoute(routeKey, preferredProvider, error)
            }
            // Retry on a CPU-only session when the preferred provider fails warmup.
            val cpu = createSession(model, cpuOnly = true)
            try {
                val warmupResult = warmup(cpu, model)
                HealthySession(
                    session = cpu,
                    diagnostics = mapOf(
                        "provider" to cpu.executionProvider,
                        "warmup_ms" to warmupResult.durationMs,
                        "output_shape" to warmupResult.outputShape.toList(),
                        "health" to "ready",
                        "fallback_reason" to error.errorSummary(),
                    ),
                )
            } catch (cpuError: Throwable) {
                runCatching(cpu::close)
                if (cpuError is Error) throw cpuError
                throw unhealthyRoute(routeKey, cpu.executionProvider, cpuError)
            }
        }
    }

    private fun warmup(
        session: OnnxInferenceSession,
        model: DetectorModelDescriptor,
    ): WarmupResult {
        val width = model.modelSpec.inputWidth
        val height = model.modelSpec.inputHeight
        // Warmup feeds an all-zero NCHW tensor of shape [1, 3, height, width], so the session is
        // exercised without a real frame.
        val input = OnnxTensorInput(
            data = FloatArray(3 * width * height),
            shape = longArrayOf(1, 3, height.toLong(), width.toLong()),
        )
        val startedAtNanos = System.nanoTime()
        val output = session.run(input)
        // An output shape the model spec does not accept throws here, and createHealthySession
        // treats that like any other warmup failure.
        model.modelSpec.requireMatchingOutputShape(output.shape)
        return WarmupResult(
            durationMs = (System.nanoTime() - startedAtNanos) / 1_000_000L,
            outputShape = output.shape.copyOf(),
        )
    }

    private fun unhealthyRoute(
        routeKey: ModelRouteKey,
        provider: String,
        error: Throwable,
    ): IllegalStateException {
        return IllegalStateException(
            "ONNX route ${routeKey.wireValue} failed warmup with provider $provider: ${error.errorSummary()}",
            error,
        )
    }

    private fun Throwable.errorSummary(): String {
        // A null or blank message falls back to the class name, so an exception with message "" is
        // summarised as, for example, "IllegalArgumentException".
        return message?.takeIf { it.isNotBlank() } ?: javaClass.simpleName
    }

    private fun validateModelSet(models: Map<ModelRouteKey, DetectorModelDescriptor>) {
        val packedRoutes = setOf(
            ModelRouteKey.PACKED_320,
            ModelRouteKey.PACKED_640,
            ModelRouteKey.FULL_FALLBACK,
        )
        // The set must either contain no packed route or be exactly the three packed routes. So
        // {LEGACY_FULL} passes, while {PACKED_320, PACKED_640} fails, and so does the full packed
        // set plus LEGACY_FULL.
        require(models.keys.none { it in packedRoutes } || models.keys == packedRoutes) {
            "ONNX production route set must contain packed_320, packed_640 and full_fallback"
        }
        models.forEach { (routeKey, model) ->
            require(model.modelBytesProvider != null || File(model.modelPath).isFile) {
                "ONNX model source does not exist: ${model.modelPath}"
            }
            require(model.labelSetId == PACKED_LABEL_SET_ID) {
                "${routeKey.wireValue} label_set_id mismatch: ${model.labelSetId} != $PACKED_LABEL_SET_ID"
            }
            require(model.classOrderDigest == PACKED_CLASS_ORDER_DIGEST) {
                "${routeKey.wireValue} class_order_digest mismatch: ${model.classOrderDigest} != $PACKED_CLASS_ORDER_DIGEST"
            }
            // Each packed route has a fixed input size (320×320, 640×640, 1280×640). LEGACY_FULL
            // accepts any size.
            when (routeKey) {
                ModelRouteKey.PACKED_320 -> require(model.modelSpec.inputWidth == 320 && model.modelSpec.inputHeight == 320)
                ModelRouteKey.PACKED_640 -> require(model.modelSpec.inputWidth == 640 && model.modelSpec.inputHeight == 640)
                ModelRouteKey.FULL_FALLBACK -> require(model.modelSpec.inputWidth == 1280 && model.modelSpec.inputHeight == 640)
                ModelRouteKey.LEGACY_FULL -> Unit
            }
            // Only path-based models are hashed here; byte-provided models are checked in
            // createSession after their bytes are fetched.
            if (model.modelBytesProvider == null) {
                model.expectedSha256?.let { expected ->
                    val actual = sha256(File(model.modelPath))
                    require(actual.equals(expected, ignoreCase = true)) {
                        "${routeKey.wireValue} ONNX digest mismatch: $actual != $expected"
                    }
                }
            }
        }
    }

    private fun createSession(
        model: DetectorModelDescriptor,
        cpuOnly: Boolean,
    ): OnnxInferenceSession {
        val modelBytesProvider = model.modelBytesProvider
        if (modelBytesProvider == null) {
            return if (cpuOnly) sessionFactory.createCpu(model.modelPath)
            else sessionFactory.create(model.modelPath)
        }
        // The fetched bytes are checked against the expected digest before a session is built from
        // them, and they are zero-filled in the finally block whether or not creation succeeds.
        val bytes = modelBytesProvider()
        try {
            model.expectedSha256?.let { expected ->
                val actual = sha256(bytes)
                require(actual.equals(expected, ignoreCase = true)) {
                    "ONNX digest mismatch: $actual != $expected"
                }
            }
            return if (cpuOnly) sessionFactory.createCpu(bytes) else sessionFactory.create(bytes)
        } finally {
            bytes.fill(0)
        }
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val count = input.read(buffer)
                // read returns -1 at end of stream, which ends the loop. A partial read adds only
                // the first count bytes to the digest.
                if (count <= 0) break
                digest.update(buffer, 0, count)
            }
        }
        // Each byte becomes two lowercase hex digits, giving 64 characters, and the callers
        // compare them ignoring case.
        return digest.digest().joinToString("") { byte -> "%02x".format(byte) }
    }

    private fun sha256(bytes: ByteArray): String {
        return MessageDigest.getInstance("SHA-256")
            .digest(bytes)
            .joinToString("") { byte -> "%02x".format(byte) }
    }

    private data class HealthySession(
        val session: OnnxInferenceSession,
        val diagnostics: Map<String, Any?>,
    )

    private data class WarmupResult(
        val durationMs: Long,
        val outputShape: IntArray,
    )
}
