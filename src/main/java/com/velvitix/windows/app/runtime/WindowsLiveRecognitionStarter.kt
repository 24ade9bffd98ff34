/*
 * Starts and stops one live recognition session over a captured window and keeps a snapshot of its
 * state for callers. start holds the instance lock while it prepares the Lua bundle and area
 * config, finds the capture window, builds the pipeline from the capture source, detector,
 * preprocess coordinator and Lua postprocessor, loads the route models and launches the capture
 * loop on an IO coroutine. markFrameProcessed, markCaptureBlocked and handleLoopFailure fold frame
 * results, visibility blocks and loop failures into the shared snapshot and diagnostics. stop and
 * handleLoopFailure both clear activeSession under the lock before closing, so only one of them
 * ends a given session. Top-level helpers turn throwables into error codes, user messages and
 * diagnostic properties by walking the cause chain.
 */
package com.velvitix.windows.app.runtime

import com.velvitix.recognition.core.diagnostics.RecognitionDiagnosticsEvent
import com.velvitix.recognition.core.host.RecognitionDiagnosticsReporter
import com.velvitix.recognition.core.inference.ModelRouteKey
import com.velvitix.recognition.core.postprocess.toDiagnosticMap
import com.velvitix.recognition.windows.capture.WindowsCaptureBackendFactory
import com.velvitix.recognition.windows.capture.WindowsCaptureErrorCode
import com.velvitix.recognition.windows.capture.WindowsCaptureException
import com.velvitix.recognition.windows.capture.WindowsCaptureFrame
import com.velvitix.recognition.windows.capture.WindowsCaptureOffsets
import com.velvitix.recognition.windows.capture.WindowsCaptureWindowInfo
import com.velvitix.recognition.windows.capture.WindowsGraphicsCaptureBackend
import com.velvitix.recognition.windows.capture.WindowsWindowCaptureFrameSource
import com.velvitix.recognition.windows.detection.DetectorModelDescriptor
import com.velvitix.recognition.windows.detection.DetectorRuntime
import com.velvitix.recognition.windows.detection.onnx.OnnxDetectorRuntime
import com.velvitix.recognition.windows.lua.WindowsBusinessLuaScriptSource
import com.velvitix.recognition.windows.lua.WindowsLuaLogSink
import com.velvitix.recognition.windows.lua.WindowsLuaNativeApi
import com.velvitix.recognition.windows.lua.WindowsLuaRuntimeExecutor
import com.velvitix.recognition.windows.ocr.WindowsLuaOcrProcessor
import com.velvitix.recognition.windows.ocr.WindowsSystemOcrProcessor
import com.velvitix.recognition.windows.pipeline.WindowsRecognitionPipeline
import com.velvitix.recognition.windows.pipeline.WindowsRecognitionPipelineResult
import com.velvitix.recognition.windows.postprocess.WindowsBusinessLuaPostprocessor
import com.velvitix.recognition.windows.postprocess.WindowsLuaInputBuilder
import com.velvitix.recognition.windows.postprocess.WindowsLuaInputConfig
import com.velvitix.recognition.windows.preprocess.WindowsFramePreprocessCoordinator
import com.velvitix.recognition.windows.preprocess.WindowsPreprocessLuaEngine
import com.velvitix.recognition.windows.preprocess.WindowsPreprocessLuaScriptSource
import com.velvitix.recognition.windows.preprocess.WindowsRecognitionAreaProvider
import com.velvitix.recognition.windows.preprocess.WindowsRecognitionGameContext
import com.velvitix.windows.app.account.WindowsAccountCoordinatorPort
import com.velvitix.windows.app.dataupload.WindowsBusinessDataUploadRuntime
import com.velvitix.windows.app.diagnostics.WindowsDiagnosticRuntime
import com.velvitix.windows.app.model.WindowsBundledOnnxModelLocator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.util.concurrent.CancellationException

/**
 * Caps how many throwables causeChain collects, so a very long cause chain still ends; with 16,
 * the seventeenth link and beyond are ignored.
 */
private const val MAX_CAUSE_DEPTH = 16

/**
 * Pulls key=value pairs for stage, hresult and reason out of a native error message; a key must
 * start the message or follow whitespace, and the value runs to the next whitespace, so "load
 * failed stage=session reason=timeout" yields stage to session and reason to timeout.
 */
private val NATIVE_DIAGNOSTIC_FIELD = Regex("""(?:^|\s)(stage|hresult|reason)=([^\s]+)""")

/**
 * Lowercase substrings that mark a failure as memory exhaustion when found in any message of the
 * cause chain; messages are lowercased before matching, so "OutOfMemory" in any letter case
 * matches.
 */
private val RESOURCE_EXHAUSTION_HINTS = listOf(
    "outofmemory",
    "out of memory",
    "failed to allocate memory",
    "bad allocation",
    "bfcarena",
    "arena exhausted"
)

/**
 * Runs live recognition of one capture window at a time: start builds the capture source, the
 * route pipeline with the bundled models, the preprocess coordinator and the business Lua
 * postprocessor for the chosen window, then runs the capture loop on a coroutine until stop, a
 * loop failure or a new start after either.
 */
class WindowsLiveRecognitionStarter(
    private val businessScriptSource: WindowsBusinessLuaScriptSource,
    private val preprocessScriptSource: WindowsPreprocessLuaScriptSource,
    private val recognitionAreaProvider: WindowsRecognitionAreaProvider,
    private val accountCoordinatorProvider: () -> WindowsAccountCoordinatorPort,
    recognitionDiagnosticsReporter: RecognitionDiagnosticsReporter,
    private val diagnosticEvidenceReporter: RecognitionDiagnosticsReporter,
    internal val diagnosticRuntime: WindowsDiagnosticRuntime?,
    private val businessDataUploadRuntime: WindowsBusinessDataUploadRuntime?,
    private val luaBusinessEventSink: (String, Map<String, Any?>) -> Unit,
    private val prepareLuaBundle: suspend (WindowsLiveRecognitionStartRequest) -> Unit,
    internal val clock: () -> Long = WindowsLiveRecognitionClock,
    internal val areaConfigRefresh: suspend () -> Unit = WindowsLiveRecognitionNoOpSuspend,
    internal val expectedHandCountResolver: suspend (WindowsLiveRecognitionStartRequest) -> Int? =
        WindowsLiveRecognitionNoOpRequestHandler,
    private val captureBackendFactory: () -> WindowsGraphicsCaptureBackend = WindowsCaptureBackendFactory()::create,
    private val detectorRuntimeFactory: () -> DetectorRuntime = { OnnxDetectorRuntime() },
    private val routeModels: () -> Map<ModelRouteKey, DetectorModelDescriptor> =
        WindowsBundledOnnxModelLocator::routeModelDescriptors,
    private val luaOcrProcessor: WindowsLuaOcrProcessor = WindowsSystemOcrProcessor(),
) : WindowsLiveRecognitionControlPort {
    // report and reportProperties send every event through this reporter, and reportProperties
    // swallows its failures.
    internal val diagnosticsReporter: RecognitionDiagnosticsReporter = recognitionDiagnosticsReporter

    /** The requested route; the preprocess plan picks the packed route per frame. */
    internal val routeKey: ModelRouteKey = ModelRouteKey.FULL_FALLBACK

    // Collects per-frame inference samples between startSession and finishSession and emits its
    // own events through reportProperties; the dropped-event count reads 0 when no diagnostic
    // runtime is configured.
    internal val inferencePerformanceAggregator = WindowsInferencePerformanceAggregator(
        eventSink = ::reportProperties,
        diagnosticDroppedEventCount = { diagnosticRuntime?.totalDroppedEventCount() ?: 0L },
        memorySnapshot = WindowsInferenceHardwareProfile::resourceSnapshot,
    )

    // Written only under the starter's lock; the loop compares it with its own session.
    @Volatile
    internal var activeSession: WindowsLiveRecognitionSession? = null
        private set

    // The state returned by snapshot(); each change replaces it with a modified copy, and volatile
    // lets readers on other threads see the latest copy without taking the lock.
    @Volatile
    private var currentSnapshot = WindowsLiveRecognitionSessionSnapshot.idle()

    // The frame source reads this field through a lambda each time it calls it, so
    // updateCaptureOffsets takes effect on a running session without a restart.
    @Volatile
    private var captureOffsets = WindowsCaptureOffsets()

    // Set only after the pipeline has started and cleared by endSession; keepPreview stores
    // nothing while it is null, so frames from before the session runs or after it ends leave no
    // preview.
    @Volatile
    private var activeWindow: WindowsCaptureWindowInfo? = null

    // Latest throttled raw-frame thumbnail for the offset editor; previewAtMs holds Long.MIN_VALUE
    // until the first preview of a session is taken.
    @Volatile
    private var preview: WindowsCaptureWindowOption? = null
    private var previewAtMs = Long.MIN_VALUE

    // Written only under the starter's lock; true while stop is closing the previous session.
    private var stopping = false

    // SupervisorJob keeps one failed loop coroutine from cancelling the scope, so a later start
    // can still launch into it; the loop runs off the caller's thread on the IO dispatcher.
    private val loopScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Lua's native.log lines go to the diagnostic session when the evidence reporter takes them.
    private val luaLogSink = diagnosticEvidenceReporter as? WindowsLuaLogSink

    override fun start(request: WindowsLiveRecognitionStartRequest): WindowsLiveRecognitionStartResult {
        // The lock is held for the whole build, including runBlocking, so a concurrent start or
        // stop waits until this call returns and two starts cannot both build pipelines.
        synchronized(this) {
            // stopping covers the span in which stop has already cleared activeSession but is
            // still closing the old session, so a new start cannot overlap it.
            if (activeSession != null || stopping) {
                return WindowsLiveRecognitionStartResult(
                    WindowsLiveRecognitionStartCode.ALREADY_RUNNING,
                    WindowsLiveRecognitionErrorCode.ALREADY_RUNNING,
                    activeSession,
                )
            }
            // A null or blank id fails at once with WINDOW_NOT_SELECTED, before the snapshot moves
            // to STARTING.
            val windowId = request.captureWindowId?.takeIf(String::isNotBlank)
                ?: return failStart(request, WindowsLiveRecognitionErrorCode.WINDOW_NOT_SELECTED, "no capture window selected")
            // Starts from a fresh idle snapshot so counters and errors of a previous session do
            // not carry into this one.
            currentSnapshot = WindowsLiveRecognitionSessionSnapshot.idle().copy(
                phase = WindowsLiveRecognitionSessionPhase.STARTING,
                captureWindowId = windowId,
            )
            captureOffsets = request.captureOffsets.sanitized()
            // Declared outside the try so the failure path can close what was built: the pipeline
            // when one exists, the backend only otherwise.
            var backend: WindowsGraphicsCaptureBackend? = null
            var pipeline: WindowsRecognitionPipeline? = null
            try {
                // Bundle preparation, area refresh and hand-count resolution run in this order on
                // the calling thread; the hand count goes into the Lua input config below.
                val expectedHandCount = runBlocking {
                    prepareLuaBundle(request)
                    runAreaConfigRefresh()
                    resolveExpectedHandCount(request)
                }
                // Lists windows on a fresh backend and matches by id; a window that closed since
                // it was selected raises WINDOW_NOT_FOUND, which liveErrorCode maps by name or to
                // CAPTURE_START_FAILED.
                backend = captureBackendFactory()
                val window = backend.listWindows().firstOrNull { it.id == windowId }
                    ?: throw WindowsCaptureException(WindowsCaptureErrorCode.WINDOW_NOT_FOUND, "capture window not found: $windowId")
                val gameContext = request.toRecognitionGameContext()
                // Fixes the models, Lua sources and area provider for this session; its digest is
                // reported with the started event.
                val strategy = lockWindowsRecognitionSessionStrategy(
                    gameContext,
                    routeModels(),
                    businessScriptSource,
                    preprocessScriptSource,
                    recognitionAreaProvider,
                )
                // Built once per start, and the input builder's provider returns this same
                // instance for every frame, so changed game settings need a new session.
                val inputConfig = WindowsLuaInputConfig(
                    gameName = request.gameName,
                    gameMode = request.gameMode,
                    playerCount = request.playerCount,
                    deckCount = request.deckCount,
                    playMode = request.playMode,
                    subMode = request.subMode,
                    customModeName = request.customModeName,
                    cardConfig = request.cardConfig,
                    expectedHandCount = expectedHandCount,
                )
                // The postprocessor and the preprocess engine each get their own Lua executor,
                // both writing log lines to luaLogSink, which is null when the evidence reporter
                // is not a log sink.
                val postprocessor = WindowsBusinessLuaPostprocessor(
                    scriptSource = strategy.businessLuaSource(),
                    runtime = WindowsLuaRuntimeExecutor(luaLogSink),
                    inputBuilder = WindowsLuaInputBuilder(
                        configProvider = { inputConfig },
                        areaSnapshotProvider = { width, height -> strategy.areaProvider.resolve(gameContext, width, height) },
                        ocrAvailableProvider = luaInputOcrAvailabilityCheck(WindowsLuaNativeApi),
                    ),
                    ocrAvailableProvider = postprocessOcrAvailabilityCheck(WindowsLuaNativeApi),
                )
                val preprocessCoordinator = WindowsFramePreprocessCoordinator(
                    gameContext = gameContext,
                    luaEngine = WindowsPreprocessLuaEngine(strategy.preprocessLuaSource(), WindowsLuaRuntimeExecutor(luaLogSink)),
                    areaProvider = strategy.areaProvider,
                )
                // Kept in a local as well as in the pipeline because its runtime diagnostics seed
                // the hardware profile handed to the performance aggregator.
                val detectorRuntime = detectorRuntimeFactory()
                // The live diagnostics reporter wraps this starter, raw frames feed keepPreview,
                // and model-input samples and captured frames go to the diagnostic runtime, with
                // an empty sample when there is none.
                val livePipeline = WindowsRecognitionPipeline(
                    frameSource = WindowsWindowCaptureFrameSource(
                        window = window,
                        backend = backend,
                        offsetsPixels = { captureOffsets },
                        onCapturedFrame = ::keepPreview,
                    ),
                    detectorRuntime = detectorRuntime,
                    diagnosticsReporter = WindowsLiveDiagnosticsReporter(this),
                    evidenceReporter = diagnosticEvidenceReporter,
                    postprocessor = postprocessor,
                    preprocessCoordinator = preprocessCoordinator,
                    luaOcrProcessor = luaOcrProcessor,
                    modelInputSampleCapture = { diagnosticRuntime?.captureModelInputSample(it).orEmpty() },
                    capturedFrameConsumer = { diagnosticRuntime?.onFrameCaptured(it) },
                    clock = clock,
                )
                // Assigned before the routes load so a model-load failure still closes the
                // pipeline in the outer catch.
                pipeline = livePipeline
                try {
                    // A RuntimeException from route loading becomes MODEL_LOAD_FAILED with the
                    // original as cause, so diagnosticProperties can still find native fields and
                    // memory hints in it.
                    livePipeline.loadRoutes(strategy.models)
                } catch (error: RuntimeException) {
                    throw WindowsCaptureException(WindowsCaptureErrorCode.MODEL_LOAD_FAILED, error.userFacingMessage(), error)
                }
                // The session is published only after start returns; a throw here leaves
                // activeSession null.
                livePipeline.start()
                val session = WindowsLiveRecognitionSession(livePipeline)
                val startedAtMs = clock()
                // Session and window are published before the loop launches, so
                // handleLoopFailure's identity check and keepPreview see them from the first
                // frame.
                activeSession = session
                activeWindow = window
                currentSnapshot = currentSnapshot.copy(phase = WindowsLiveRecognitionSessionPhase.RUNNING, startedAtMs = startedAtMs)
                inferencePerformanceAggregator.startSession(
                    startedAtMs,
                    WindowsInferenceHardwareProfile.snapshot(detectorRuntime.runtimeDiagnostics()),
                )
                // A failing diagnostic runtime start is ignored and cannot fail a session that is
                // already running.
                runCatching { diagnosticRuntime?.start(request) }
                // user_id is null when restoring the account throws.
                report(
                    "windows_live_recognition_started",
                    "attempt_id" to request.attemptId,
                    "user_id" to runCatching { accountCoordinatorProvider().restore().identity.userId }.getOrNull(),
                    "game_name" to request.gameName,
                    "strategy_digest" to strategy.digest,
                )
                // The loop launches while the lock is still held, so a failure in its first steps
                // waits for start to return before handleLoopFailure can take the lock.
                session.attachLoopJob(
                    loopScope.launch {
                        runCatching { businessDataUploadRuntime?.isUploadEnabled(request) }
                        try {
                            // Cancellation is rethrown so a cancelled job ends without being
                            // reported; any other throwable, Errors included, ends the session
                            // through handleLoopFailure.
                            runCaptureLoop(livePipeline, this@WindowsLiveRecognitionStarter, session)
                        } catch (cancelled: CancellationException) {
                            throw cancelled
                        } catch (error: Throwable) {
                            handleLoopFailure(session, error)
                        }
                    },
                )
                return WindowsLiveRecognitionStartResult(WindowsLiveRecognitionStartCode.RUNNING, session = session)
            } catch (error: Throwable) {
                // java.util.concurrent.CancellationException is an IllegalStateException, so it
                // needs this explicit check; only RuntimeException and OutOfMemoryError become a
                // FAILED result, and anything else propagates to the caller.
                if (error is CancellationException || !error.isHandledRuntimeFailure()) throw error
                // Errors while closing are swallowed so the caller sees the original failure.
                runCatching { pipeline?.close() ?: backend?.close() }
                return failStart(request, error.liveErrorCode(), error.userFacingMessage(), error)
            }
        }
    }

    // Claims the session and sets stopping under the lock, then closes it without the lock; start
    // keeps refusing until stopping is cleared. When handleLoopFailure already took the session,
    // this returns NOT_RUNNING with its FAILED snapshot.
    override fun stop(request: WindowsLiveRecognitionStopRequest): WindowsLiveRecognitionStopResult {
        val session = synchronized(this) {
            activeSession?.also {
                activeSession = null
                stopping = true
            }
        } ?: return WindowsLiveRecognitionStopResult(
            WindowsLiveRecognitionStopCode.NOT_RUNNING,
            WindowsLiveRecognitionErrorCode.NOT_RUNNING,
            currentSnapshot,
        )
        currentSnapshot = currentSnapshot.copy(phase = WindowsLiveRecognitionSessionPhase.STOPPING)
        // A failing close still ends the session; it only turns the final phase into FAILED with
        // STOP_FAILED.
        val failure = runCatching { session.close(request.reason) }.exceptionOrNull()
        try {
            endSession(request.reason)
            // On a clean stop the last error code and message survive; they are replaced only when
            // close fails.
            currentSnapshot = currentSnapshot.copy(
                phase = if (failure == null) WindowsLiveRecognitionSessionPhase.STOPPED else WindowsLiveRecognitionSessionPhase.FAILED,
                stoppedAtMs = clock(),
                lastErrorCode = if (failure == null) currentSnapshot.lastErrorCode else WindowsLiveRecognitionErrorCode.STOP_FAILED,
                lastErrorMessage = failure?.userFacingMessage() ?: currentSnapshot.lastErrorMessage,
            )
        } finally {
            // Cleared in finally so a throw from endSession or the clock cannot leave start
            // refusing for good.
            synchronized(this) { stopping = false }
        }
        report("windows_live_recognition_stopped", "reason" to request.reason, "failed" to (failure != null))
        return if (failure == null) {
            WindowsLiveRecognitionStopResult(WindowsLiveRecognitionStopCode.STOPPED, snapshot = currentSnapshot)
        } else {
            WindowsLiveRecognitionStopResult(
                WindowsLiveRecognitionStopCode.FAILED,
                WindowsLiveRecognitionErrorCode.STOP_FAILED,
                currentSnapshot,
            )
        }
    }

    override fun snapshot(): WindowsLiveRecognitionSessionSnapshot = currentSnapshot

    // Reads activeSession without the lock and returns false when there is no session or the
    // session declines; only on success are the recognized-card fields cleared, while counters and
    // errors stay.
    override fun resetGame(): Boolean {
        val session = activeSession ?: return false
        if (!session.resetGame()) return false
        diagnosticRuntime?.onManualGameReset()
        synchronized(this) {
            currentSnapshot = currentSnapshot.copy(
                lastRecognizedCount = 0,
                lastRecognizedLabels = emptyList(),
                lastDisplaySummary = emptyMap(),
            )
        }
        report("windows_live_recognition_game_reset")
        return true
    }

    override fun updateCaptureOffsets(offsets: WindowsCaptureOffsets) {
        // Works with or without a session; the next start replaces the value with its request's
        // own offsets.
        captureOffsets = offsets.sanitized()
    }

    // Null until a running session captures its first frame, and again after endSession.
    override fun captureOffsetPreview(): WindowsCaptureWindowOption? = preview

    /** Called by the capture loop, under the starter's lock, for frames of the active session. */
    internal fun markFrameProcessed(processed: WindowsRecognitionPipelineResult) {
        // One clock read stamps both the snapshot and the performance sample.
        val nowMs = clock()
        val capture = processed.captureDiagnostics
        // A processed frame clears the last error code, message and pipeline error, so a block
        // recorded by markCaptureBlocked disappears once frames flow again. Capture fields come
        // from an untyped map: a missing or non-Number recovery count reads 0, and
        // capture_degraded counts only when it is exactly true.
        currentSnapshot = currentSnapshot.copy(
            processedFrameCount = currentSnapshot.processedFrameCount + 1,
            lastFrameAtMs = nowMs,
            lastErrorCode = null,
            lastErrorMessage = null,
            lastRecognizedCount = processed.recognizedCards.size,
            lastRecognizedLabels = processed.recognizedCards.map { it.label },
            lastDisplaySummary = processed.displayPayload.toDiagnosticMap(),
            lastPipelineError = null,
            lastPostprocessError = processed.postprocessResult.errorCode,
            lastRouteKey = processed.routeKey.wireValue,
            lastPreprocessSummary = processed.preprocessDiagnostics,
            captureBackend = capture["capture_backend"]?.toString(),
            captureStrategy = capture["capture_strategy"]?.toString(),
            captureSemantics = capture["capture_semantics"]?.toString(),
            captureDegraded = capture["capture_degraded"] == true,
            captureDegradedReason = capture["capture_degraded_reason"]?.toString(),
            captureRecoveryCount = (capture["capture_recovery_count"] as? Number)?.toInt() ?: 0,
        )
        // Frames without performance metrics count as a 0 ms pipeline duration with no model
        // duration.
        inferencePerformanceAggregator.observe(
            WindowsInferencePerformanceSample(
                observedAtMs = nowMs,
                routeKey = processed.routeKey.wireValue,
                pipelineDurationMs = processed.performanceMetrics?.pipelineDurationMs ?: 0L,
                modelDurationMs = processed.performanceMetrics?.detectorInferenceMs,
                inferencePerformed = processed.inferencePerformed,
            ),
        )
        runCatching { diagnosticRuntime?.onFrameProcessed(processed) }
        // Each Lua event is forwarded under its "name" entry, or "lua_event" when absent, with
        // "name" removed, so an event holding name "win" and score 3 reaches the sink as ("win",
        // {score: 3}); a failing sink is ignored per event, so later events still go out.
        processed.postprocessResult.events.forEach { event ->
            runCatching { luaBusinessEventSink(event["name"]?.toString() ?: "lua_event", event - "name") }
        }
    }

    /** The window is hidden or minimized; the loop keeps polling for a while before it gives up. */
    internal fun markCaptureBlocked(error: WindowsCaptureException) {
        // Leaves the phase RUNNING and only records the error, which the next processed frame
        // clears.
        currentSnapshot = currentSnapshot.copy(lastErrorCode = error.liveErrorCode(), lastErrorMessage = error.userFacingMessage())
        report("windows_capture_visibility_blocked", "error_code" to error.code.name)
    }

    /** Ends the session after the loop stopped on a failure, unless it was stopped or replaced meanwhile. */
    internal fun handleLoopFailure(session: WindowsLiveRecognitionSession, error: Throwable) {
        synchronized(this) {
            // Clearing activeSession under the lock is what lets exactly one of stop and this
            // method close a given session; a late failure from an old loop cannot end a newer
            // one.
            if (activeSession !== session) return
            activeSession = null
        }
        // Unlike stop, close errors are ignored here; the snapshot records the loop error instead
        // of STOP_FAILED.
        runCatching { session.close("loop_failure") }
        endSession("loop_failure")
        currentSnapshot = currentSnapshot.copy(
            phase = WindowsLiveRecognitionSessionPhase.FAILED,
            stoppedAtMs = clock(),
            lastErrorCode = error.liveErrorCode(),
            lastErrorMessage = error.userFacingMessage(),
            lastPipelineError = error.message ?: error.javaClass.simpleName,
        )
        // The failure event carries the cause-chain properties, so memory exhaustion or native
        // stage fields deep in the chain still show.
        reportProperties("windows_live_recognition_failed", error.diagnosticProperties())
    }

    // When two pairs share a key, the later one wins, as mapOf keeps the last value.
    internal fun report(name: String, vararg properties: Pair<String, Any?>) = reportProperties(name, mapOf(*properties))

    private fun reportProperties(name: String, properties: Map<String, Any?>) {
        // Reporter errors are swallowed so a failing reporter does not break start, stop or the
        // loop; each event is stamped with the injected clock.
        runCatching { diagnosticsReporter.report(RecognitionDiagnosticsEvent(name, clock(), properties)) }
    }

    // Shared by stop and handleLoopFailure: drops the preview state so the offset editor shows
    // nothing stale, stops diagnostics with its errors ignored, and closes the aggregator's
    // session with the reason.
    private fun endSession(reason: String) {
        activeWindow = null
        preview = null
        previewAtMs = Long.MIN_VALUE
        runCatching { diagnosticRuntime?.stop(reason) }
        inferencePerformanceAggregator.finishSession(clock(), reason)
    }

    private fun failStart(
        request: WindowsLiveRecognitionStartRequest,
        code: WindowsLiveRecognitionErrorCode,
        message: String,
        error: Throwable? = null,
    ): WindowsLiveRecognitionStartResult {
        // Replaces the whole snapshot with a FAILED one that keeps only the requested window id,
        // which may be null or blank; the result carries no session.
        currentSnapshot = WindowsLiveRecognitionSessionSnapshot.idle().copy(
            phase = WindowsLiveRecognitionSessionPhase.FAILED,
            captureWindowId = request.captureWindowId,
            lastErrorCode = code,
            lastErrorMessage = message,
        )
        reportProperties(
            "windows_live_recognition_start_failed",
            mapOf("attempt_id" to request.attemptId, "error_code" to code.name) + error?.diagnosticProperties().orEmpty(),
        )
        return WindowsLiveRecognitionStartResult(WindowsLiveRecognitionStartCode.FAILED, code)
    }

    // The raw capture, before the offsets crop it, so the offset editor can show what they cut.
    private fun keepPreview(frame: WindowsCaptureFrame) {
        val window = activeWindow ?: return
        val nowMs = clock()
        // At most one preview per PREVIEW_INTERVAL_MS: with the last preview at 5000, a frame at
        // 5400 gives 400, which is in range and skipped, while 6000 gives 1000 and is taken; a
        // clock that went backwards, such as 4000, gives -1000 and is taken too.
        if (previewAtMs != Long.MIN_VALUE && nowMs - previewAtMs in 0 until PREVIEW_INTERVAL_MS) return
        previewAtMs = nowMs
        // The display name joins the non-null values among title and process name with " - ", so a
        // window without a title shows only its process name.
        preview = WindowsCaptureWindowOption(
            id = window.id,
            title = window.title,
            processName = window.processName,
            displayName = listOfNotNull(window.title, window.processName).joinToString(" - "),
            thumbnail = WindowsCaptureThumbnailEncoder.encode(frame),
            bounds = window.bounds.run { WindowsCaptureWindowBounds(left, top, width, height) },
        )
    }

    private fun Throwable.liveErrorCode(): WindowsLiveRecognitionErrorCode {
        // Non-capture throwables map to PIPELINE_FAILED; a capture code maps to the live code of
        // the same name when both enums declare it, and otherwise to CAPTURE_START_FAILED.
        val captureCode = (this as? WindowsCaptureException)?.code ?: return WindowsLiveRecognitionErrorCode.PIPELINE_FAILED
        return WindowsLiveRecognitionErrorCode.entries.firstOrNull { it.name == captureCode.name }
            ?: WindowsLiveRecognitionErrorCode.CAPTURE_START_FAILED
    }

    private companion object {
        const val PREVIEW_INTERVAL_MS = 1_000L
    }
}

/**
 * Carries only the game fields and preprocess fps; play mode, sub-mode, custom mode name and card
 * config reach the Lua input config instead.
 */
internal fun WindowsLiveRecognitionStartRequest.toRecognitionGameContext(): WindowsRecognitionGameContext {
    return WindowsRecognitionGameContext(
        gameName = gameName,
        gameMode = gameMode,
        playerCount = playerCount,
        deckCount = deckCount,
        preprocessFps = preprocessFps
    )
}

/**
 * Occluded and minimized windows are the only capture codes this treats as temporary.
 */
internal fun WindowsCaptureErrorCode.isTemporaryVisibilityFailure(): Boolean {
    return this == WindowsCaptureErrorCode.WINDOW_OCCLUDED ||
        this == WindowsCaptureErrorCode.WINDOW_MINIMIZED
}

/**
 * Decides which start failures become a FAILED result; OutOfMemoryError is included so an
 * allocation failure during start is reported with the low-memory message instead of escaping.
 */
internal fun Throwable.isHandledRuntimeFailure(): Boolean {
    return this is RuntimeException || this is OutOfMemoryError
}

internal fun Throwable.userFacingMessage(): String {
    // Any sign of memory exhaustion in the cause chain replaces the message with a fixed
    // low-memory notice; otherwise the throwable's message is used, or its class name when the
    // message is null.
    return if (isResourceExhausted()) {
        "系统可用内存不足，无法启动识别，请关闭占用内存较高的应用后重试"
    } else {
        message ?: javaClass.simpleName
    }
}

internal fun Throwable.diagnosticProperties(): Map<String, Any?> {
    // The chain always holds at least this throwable, so last() has an element to return; that
    // last element is reported as the root.
    val causes = causeChain()
    val root = causes.last()
    val messages = causes.mapNotNull { it.message }
    // Native fields come only from the first message naming stage=, hresult= or reason=; values
    // are cut to 100 characters and the root message to 500, and keys without a match are left out
    // instead of set to null.
    val nativeMessage = messages.firstOrNull {
        it.contains("stage=") || it.contains("hresult=") || it.contains("reason=")
    }
    val native = nativeMessage
        ?.let { NATIVE_DIAGNOSTIC_FIELD.findAll(it).associate { match ->
            match.groupValues[1] to match.groupValues[2].take(100)
        } }
        .orEmpty()
    return buildMap {
        put("resource_exhausted", isResourceExhausted())
        put("root_error_type", root.javaClass.simpleName)
        put("root_message", (root.message ?: root.javaClass.simpleName).take(500))
        native["stage"]?.let { put("native_stage", it) }
        native["hresult"]?.let { put("native_hresult", it) }
        native["reason"]?.let { put("native_reason", it) }
    }
}

private fun Throwable.isResourceExhausted(): Boolean {
    // An OutOfMemoryError on the outer throwable answers at once; deeper in the chain only
    // messages count, so a RuntimeException caused by one saying "BFCArena: Failed to allocate
    // memory" matches after lowercasing.
    if (this is OutOfMemoryError) {
        return true
    }
    return causeChain().any { throwable ->
        val normalized = (throwable.message ?: "").lowercase()
        RESOURCE_EXHAUSTION_HINTS.any { normalized.contains(it) }
    }
}

private fun Throwable.causeChain(): List<Throwable> {
    val causes = ArrayList<Throwable>(4)
    var current: Throwable? = this
    // Stops at a null cause, at MAX_CAUSE_DEPTH entries or at a throwable already collected, so a
    // cycle where A is caused by B and B by A yields [A, B].
    while (current != null && causes.size < MAX_CAUSE_DEPTH && current !in causes) {
        causes.add(current)
        current = current.cause
    }
    return causes
}
