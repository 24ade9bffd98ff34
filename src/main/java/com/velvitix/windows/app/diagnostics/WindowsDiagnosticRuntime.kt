/*
 * Wraps a diagnostic session coordinator and a work scheduler for live Windows recognition, adding
 * a cached capture policy, session metadata assembly and overlay display events. At construction,
 * the last persisted video-capture permission is read from a JSON file under the given root and
 * handed to the coordinator. refreshPolicy later replaces that value with the server's common
 * config and rewrites the file. start gathers app, device, Lua script and bundled model details
 * into one session snapshot. When the coordinator really begins a session, start keeps the request
 * and parsed card counts as overlay context, which onFrameProcessed uses to report display_updated
 * events until stop clears it.
 */
package com.velvitix.windows.app.diagnostics

import com.velvitix.recognition.core.diagnostics.RecognitionDiagnosticsEvent
import com.velvitix.recognition.core.postprocess.toDiagnosticMap
import com.velvitix.recognition.windows.frame.FrameImage
import com.velvitix.recognition.windows.pipeline.WindowsModelInputSampleCapture
import com.velvitix.recognition.windows.pipeline.WindowsRecognitionPipelineResult
import com.velvitix.windows.app.model.WindowsBundledOnnxModelLocator
import com.velvitix.windows.app.network.config.WindowsConfigRepository
import com.velvitix.windows.app.runtime.WindowsClasspathLuaScriptSource
import com.velvitix.windows.app.runtime.WindowsClasspathPreprocessLuaScriptSource
import com.velvitix.windows.app.runtime.WindowsLiveRecognitionStartRequest
import com.velvitix.windows.app.session.WindowsSessionStore
import com.velvitix.windows.app.settings.WindowsLocalSettings
import com.velvitix.windows.app.settings.WindowsRuntimeEnvironment
import com.velvitix.windows.app.ui.overlay.WindowsPokerOverlayPresentationBuilder
import com.velvitix.windows.app.ui.state.WindowsRecordingState
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.awt.GraphicsEnvironment
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.UUID

/**
 * The root is used only to place the policy file, and clockMs supplies every timestamp here,
 * including the session id, start time and event times.
 */
class WindowsDiagnosticRuntime(
    private val coordinator: WindowsDiagnosticSessionCoordinator,
    private val scheduler: WindowsDiagnosticWorkScheduler,
    private val settings: WindowsLocalSettings,
    private val environment: WindowsRuntimeEnvironment,
    private val sessionStore: WindowsSessionStore,
    private val deviceId: String,
    root: Path,
    private val clockMs: () -> Long = { System.currentTimeMillis() },
    private val gson: Gson = Gson(),
) {
    // This file is the only state this class persists; it is always written through a .tmp sibling
    // and then moved into place.
    private val policyFile = root.resolve("diagnostic-policy.json")
    // Volatile so that a write in start or stop is seen by whichever thread later calls
    // onFrameProcessed.
    @Volatile
    private var overlayContext: OverlayDiagnosticContext? = null

    init {
        // Until refreshPolicy succeeds, capture permission follows the last persisted value, which
        // is false when the file is missing or unreadable.
        coordinator.setVideoCaptureAllowed(loadCachedPolicy())
    }

    // Recovery runs before the drain is enqueued, so the drain can see the segments that recovery
    // restored.
    fun initializeRecovery() {
        coordinator.recoverInterruptedSegments()
        scheduler.enqueueDrain()
    }

    suspend fun refreshPolicy(repository: WindowsConfigRepository): Boolean {
        // With no config available, the current permission is returned unchanged and nothing is
        // written to disk.
        val config = repository.commonConfig() ?: return coordinator.isVideoCaptureAllowed()
        // The flag is nullable, and both null and false deny capture.
        val allowed = config.diagnosticModeAllowed == true
        coordinator.setVideoCaptureAllowed(allowed)
        // Persisted so that the next launch's init starts from this value.
        persistPolicy(allowed)
        return allowed
    }

    // Returns the coordinator's answer, and overlay context is replaced only when that answer is
    // true.
    fun start(request: WindowsLiveRecognitionStartRequest): Boolean {
        val session = sessionStore.load()
        val businessLua = WindowsClasspathLuaScriptSource().loadScript()
        val preprocessLua = WindowsClasspathPreprocessLuaScriptSource().loadScript()
        // Null when the preprocess script is absent; it then appears as an empty segment in the
        // strategy digest input and as null checksums.
        val preprocessSha = preprocessLua?.let { sha256(it) }
        val routeIdentities = WindowsBundledOnnxModelLocator.routeIdentities()
        // Builds one package snapshot per route identity. A wire value starting with "packed_" is
        // marked packed_roi, and any other value is marked full_frame.
        val modelPackageSnapshots = routeIdentities.map { (route, identity) ->
            WindowsDiagnosticRoutePackageSnapshot(
                routeKey = route.wireValue,
                packageId = "bundled-windows-onnx",
                packageVersion = settings.versionName,
                packageDigest = identity.sha256,
                packageKind = "detector",
                activationMode = "bundled",
                inputWidth = identity.spec.inputWidth,
                inputHeight = identity.spec.inputHeight,
                inputMode = if (route.wireValue.startsWith("packed_")) "packed_roi" else "full_frame",
                framework = "ONNX",
                backend = "ONNX_RUNTIME_AUTO",
                runtimeId = "onnxruntime-1.20.0",
                0,
                "ONNX_RUNTIME_AUTO",
                precision = "FP32",
                null,
                null,
                architecture = identity.spec.architecture.wireValue,
                preprocess = identity.spec.preprocess,
                modelPath = identity.resourcePath,
                runtimeSignature = "ONNX:ONNX_RUNTIME_AUTO:FP32:${System.getProperty("os.arch")}",
            )
        }
        // The session id has the form diag_<ms>_<first 8 UUID chars>. clockMs is read twice, so
        // the id time and startedAtMs can differ slightly, and a blank attemptId becomes null.
        val started = coordinator.startSessionIfNeeded(
            WindowsDiagnosticSessionSnapshot(
                sessionId = "diag_${clockMs()}_${UUID.randomUUID().toString().take(8)}",
                startedAtMs = clockMs(),
                startAttemptId = request.attemptId.takeIf(String::isNotBlank),
                appVersion = settings.versionName,
                appVersionCode = settings.versionCode,
                buildType = settings.buildType,
                userId = session.userId,
                userPhone = session.phoneMasked,
                deviceId = deviceId,
                manufacturer = "Microsoft",
                brand = "Windows",
                model = System.getenv("PROCESSOR_IDENTIFIER") ?: System.getProperty("os.arch"),
                romName = System.getProperty("os.name"),
                display = displayDescription(),
                osVersion = "${System.getProperty("os.name")} ${System.getProperty("os.version")}",
                gameName = request.gameName,
                gameMode = request.gameMode,
                playerCount = request.playerCount,
                deckCount = request.deckCount,
                luaScriptSource = businessLua?.sourceName,
                luaVersion = businessLua?.version,
                luaChecksum = businessLua?.checksum,
                modelSelectionId = "bundled-windows-onnx",
                modelSelectionSource = "BUNDLED",
                modelPackageId = "bundled-windows-onnx",
                modelPackageVersion = settings.versionName,
                modelPackageDigest = WindowsBundledOnnxModelLocator.strategyDigest(),
                modelType = "YOLO11",
                modelFramework = "ONNX",
                modelBackend = "ONNX_RUNTIME_AUTO",
                processingPipeline = "route_packed_v1",
                strategyId = "bundled-windows-onnx",
                strategyVersion = settings.versionName,
                strategyPackageKind = "detector_strategy",
                strategyPackageId = "windows_route_native",
                strategyPackageVersion = settings.versionName,
                strategyContentDigest = sha256(
                    "${WindowsBundledOnnxModelLocator.strategyDigest()}:${preprocessSha.orEmpty()}:windows_route_native",
                ),
                preprocessFps = request.preprocessFps,
                preprocessLuaId = "classpath:preprocess_lua_scripts/main.lua",
                preprocessLuaChecksum = preprocessSha,
                preprocessLuaArtifactId = "classpath:preprocess_lua_scripts/main.lua",
                preprocessLuaArtifactVersion = settings.versionName,
                preprocessLuaArtifactChecksum = preprocessSha,
                preprocessLuaArtifactPresent = preprocessLua != null,
                labelSetId = "label_set:b223f6bf",
                classOrderDigest = "class_order:b223f6bf",
                preprocessOutputContract = "active_region_pack_v1",
                coordinateContract = "packed_tile_manifest_v1",
                environment = environment.wireValue,
                diagnosticSource = "windows_capture",
                routePackages = modelPackageSnapshots,
                runtimeBenchmark = WindowsDiagnosticRuntimeBenchmarkSnapshot(available = false),
                diagnosticTags = listOf("live_capture", "windows"),
            ),
        )
        if (started) {
            // An unparsable card config leaves the overlay diagnostics without context.
            overlayContext = runCatching {
                // The card config must be a JSON object whose values are all integers; for
                // example, {"A":4} becomes A→4. A non-object or a non-numeric value throws, and
                // the exception is swallowed below.
                OverlayDiagnosticContext(
                    request = request,
                    initialCardCounts = if (request.cardConfig.isBlank()) {
                        // A blank config still yields a context with null counts. An unparsable
                        // config, by contrast, yields no context at all.
                        null
                    } else {
                        JsonParser.parseString(request.cardConfig).asJsonObject.entrySet().associate { (key, value) ->
                            key to value.asInt
                        }
                    },
                )
            }.getOrNull()
        }
        return started
    }

    fun stop(reason: String) {
        // Cleared before stopping, so frames arriving during stop stop producing display events.
        overlayContext = null
        coordinator.stopSession(reason)
    }

    // Blocks the caller for up to timeoutSeconds, which defaults to 30, and returns the
    // coordinator's result.
    fun awaitPendingFinalization(timeoutSeconds: Long = 30): Boolean {
        return coordinator.awaitPendingFinalization(timeoutSeconds)
    }

    fun onFrameProcessed(result: WindowsRecognitionPipelineResult) {
        // The coordinator sees every frame, whether or not overlay context exists.
        coordinator.onFrameProcessed(result)
        val context = overlayContext ?: return
        val request = context.request
        val payload = result.displayPayload.toDiagnosticMap()
        // Always built in the RUNNING state, since events are only produced while a started
        // session has context.
        val presentation = WindowsPokerOverlayPresentationBuilder.build(
            recordingState = WindowsRecordingState.RUNNING,
            displaySummary = payload,
            playerCount = request.playerCount,
            deckCount = request.deckCount,
            gameName = request.gameName,
            gameMode = request.gameMode,
            initialCardCounts = context.initialCardCounts,
        )
        // The three frame keys sit on the right of the map plus, so they override any keys of the
        // same name in the presentation snapshot.
        coordinator.report(
            RecognitionDiagnosticsEvent(
                name = "display_updated",
                timestampMs = clockMs(),
                properties = presentation.diagnosticSnapshot() + mapOf(
                    "frameIndex" to result.frameIndex,
                    "timestampMs" to result.frame.timestampMs,
                    "displayPayload" to payload,
                ),
            ),
        )
    }

    fun onFrameCaptured(frame: FrameImage) {
        coordinator.onFrameCaptured(frame)
    }

    fun captureModelInputSample(capture: WindowsModelInputSampleCapture): Map<String, Any?>? {
        return coordinator.captureModelInputSample(capture)
    }

    fun onManualGameReset() {
        coordinator.onManualGameReset()
    }

    // Uses the message, or the exception's simple class name when the message is null, cut to 500
    // characters.
    fun onCaptureError(error: Throwable) {
        coordinator.appendLifecycleEvent(
            type = "capture_error",
            payload = mapOf("error" to (error.message ?: error.javaClass.simpleName).take(500)),
        )
    }

    // A network recovery only enqueues another drain.
    fun onNetworkRecovered() {
        scheduler.enqueueDrain()
    }

    fun isVideoCaptureAllowed(): Boolean = coordinator.isVideoCaptureAllowed()

    fun totalDroppedEventCount(): Long = coordinator.totalDroppedEventCount()

    fun dropSnapshot(): Map<String, Long> = coordinator.dropSnapshot()

    // Null when headless. Otherwise each screen appears as WxH@rate, joined by commas; for
    // example, two monitors give "1920x1080@60,2560x1440@144".
    private fun displayDescription(): String? {
        if (GraphicsEnvironment.isHeadless()) {
            return null
        }
        return GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.joinToString(",") { device ->
            val mode = device.displayMode
            "${mode.width}x${mode.height}@${mode.refreshRate}"
        }
    }

    // A missing file, a read error, malformed JSON, a null result or an absent field all give
    // false.
    private fun loadCachedPolicy(): Boolean {
        if (!Files.exists(policyFile)) return false
        return runCatching {
            Files.newBufferedReader(policyFile, StandardCharsets.UTF_8).use { reader ->
                gson.fromJson(reader, PersistedPolicy::class.java)?.videoCaptureAllowed == true
            }
        }.getOrDefault(false)
    }

    // Writing the temp file first and moving it over the target means loadCachedPolicy never reads
    // half-written JSON when the atomic move succeeds.
    private fun persistPolicy(allowed: Boolean) {
        Files.createDirectories(policyFile.parent)
        val tmp = policyFile.resolveSibling("${policyFile.fileName}.tmp")
        Files.newBufferedWriter(tmp, StandardCharsets.UTF_8).use { writer ->
            gson.toJson(PersistedPolicy(videoCaptureAllowed = allowed), writer)
        }
        // Fall back to a plain replace where the file system cannot move atomically.
        runCatching {
            Files.move(tmp, policyFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        }.onFailure {
            Files.move(tmp, policyFile, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    // Encodes the UTF-8 bytes' digest as 64 lowercase hex characters, two per byte.
    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(StandardCharsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }

    // schemaVersion is written as 1, but loadCachedPolicy never checks it.
    private data class PersistedPolicy(
        val schemaVersion: Int = 1,
        val videoCaptureAllowed: Boolean = false,
    )

    // Carries the parts of the start request that onFrameProcessed needs, for the lifetime of one
    // started session.
    private data class OverlayDiagnosticContext(
        val request: WindowsLiveRecognitionStartRequest,
        val initialCardCounts: Map<String, Int>?,
    )
}
