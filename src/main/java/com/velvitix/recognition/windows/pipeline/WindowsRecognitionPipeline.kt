/*
 * Takes one captured frame at a time and turns it into recognized cards plus a display payload. A
 * frame passes through an optional preprocessing plan, the detector, coordinate mapping back to
 * the source frame, and a chain of suit, eagle, dragon and whiteboard classifiers, each taking the
 * previous stage's cards. The cards then go through Lua-backed postprocessing and a black-screen
 * check, and evidence and diagnostics events are emitted before a result is returned. The frame
 * index, the last geometry, the screen-record flag and the diagnostics throttle persist across
 * calls, so the public mutators are synchronized. Models are loaded first, start runs lazily,
 * resetGame clears per-game state, and close releases everything and checks frame buffer leases.
 */
package com.velvitix.recognition.windows.pipeline

import com.velvitix.recognition.core.diagnostics.RecognitionDiagnosticsEvent
import com.velvitix.recognition.core.diagnostics.RouteDiagnosticPayloads
import com.velvitix.recognition.core.diagnostics.RouteFrameDiagnosticContext
import com.velvitix.recognition.core.host.RecognitionDiagnosticsReporter
import com.velvitix.recognition.core.inference.CardSuitRecognitionDiagnostic
import com.velvitix.recognition.core.inference.ModelRouteKey
import com.velvitix.recognition.core.inference.RecognizedCardModel
import com.velvitix.recognition.core.lua.RecognitionObservationMetadata
import com.velvitix.recognition.core.pipeline.RecognitionObservation
import com.velvitix.recognition.core.postprocess.DetectionCoordinateMapper
import com.velvitix.recognition.core.postprocess.DisplayPayload
import com.velvitix.recognition.core.postprocess.RecognitionPostprocessor
import com.velvitix.recognition.core.postprocess.toDiagnosticMap
import com.velvitix.recognition.core.preprocess.CardSuitRecognitionConfig
import com.velvitix.recognition.core.preprocess.FrameCadenceGate
import com.velvitix.recognition.windows.detection.DetectorModelDescriptor
import com.velvitix.recognition.windows.detection.DetectorRuntime
import com.velvitix.recognition.windows.detection.onnx.WindowsCardSuitClassifier
import com.velvitix.recognition.windows.detection.onnx.WindowsDragonCardClassifier
import com.velvitix.recognition.windows.detection.onnx.WindowsEagleCardClassifier
import com.velvitix.recognition.windows.detection.onnx.WindowsWhiteboardCardClassifier
import com.velvitix.recognition.windows.detection.onnx.WindowsWhiteboardGate
import com.velvitix.recognition.windows.frame.FrameImage
import com.velvitix.recognition.windows.frame.FrameSource
import com.velvitix.recognition.windows.frame.FrameSourceKind
import com.velvitix.recognition.windows.frame.FrameSourceState
import com.velvitix.recognition.windows.frame.WindowsFrameBufferPool
import com.velvitix.recognition.windows.frame.WindowsFrameMemoryMetrics
import com.velvitix.recognition.windows.lua.WindowsLuaNativeApi
import com.velvitix.recognition.windows.ocr.WindowsLuaOcrProcessor
import com.velvitix.recognition.windows.postprocess.WindowsDetectorLabelFallbackPostprocessor
import com.velvitix.recognition.windows.postprocess.WindowsInferenceConfirmationVotePolicy
import com.velvitix.recognition.windows.postprocess.WindowsResettablePostprocessor
import com.velvitix.recognition.windows.preprocess.WindowsFrameExecutionPlan
import com.velvitix.recognition.windows.preprocess.WindowsFramePreprocessCoordinator
import java.util.IdentityHashMap

/**
 * Two reporters receive different streams: evidence events (frame_captured, route_pipeline_frame,
 * inference_completed, lua_completed, display_updated) go through the private report helper to
 * evidenceReporter, while windows_* events go straight to diagnosticsReporter. Without a
 * preprocess coordinator, every frame is sent whole to the detector on the requested route.
 */
class WindowsRecognitionPipeline(
    private val frameSource: FrameSource,
    private val detectorRuntime: DetectorRuntime,
    private val diagnosticsReporter: RecognitionDiagnosticsReporter,
    private val evidenceReporter: RecognitionDiagnosticsReporter = object : RecognitionDiagnosticsReporter {
        /**
         * By default the evidence stream is discarded, so only the windows_* events reach a
         * reporter unless the caller supplies one.
         */
        override fun report(event: RecognitionDiagnosticsEvent) = Unit
    },
    private val postprocessor: RecognitionPostprocessor = WindowsDetectorLabelFallbackPostprocessor(),
    private val preprocessCoordinator: WindowsFramePreprocessCoordinator? = null,
    private val luaOcrProcessor: WindowsLuaOcrProcessor = WindowsLuaOcrProcessor.UNAVAILABLE,
    private val coordinateMapper: DetectionCoordinateMapper = DetectionCoordinateMapper(),
    private val cardSuitClassifier: WindowsCardSuitClassifier = WindowsCardSuitClassifier(),
    private val eagleCardClassifier: WindowsEagleCardClassifier = WindowsEagleCardClassifier(),
    private val dragonCardClassifier: WindowsDragonCardClassifier = WindowsDragonCardClassifier(),
    private val defaultCardSuitRecognitionConfig: CardSuitRecognitionConfig = CardSuitRecognitionConfig(),
    private val cardSuitDiagnosticsEnabled: Boolean = false,
    private val blackScreenClassifier: WindowsBlackScreenClassifier = WindowsBlackScreenClassifier(),
    private val modelInputSampleCapture: (WindowsModelInputSampleCapture) -> Map<String, Any?> = { emptyMap() },
    private val capturedFrameConsumer: (FrameImage) -> Unit = {},
    private val clock: () -> Long = System::currentTimeMillis,
    private val whiteboardExperimentGate: () -> WindowsWhiteboardGate = { WindowsWhiteboardGate() },
    private val whiteboardClassifier: WindowsWhiteboardCardClassifier = WindowsWhiteboardCardClassifier(),
) : AutoCloseable {

    // The gate starts at the coordinator's current rate, or 15 when there is no coordinator.
    // processNextFrame passes the current rate again on every call, so a rate change takes effect
    // without rebuilding the gate.
    private val preprocessCadenceGate = FrameCadenceGate(
        preprocessCoordinator?.currentPreprocessFps() ?: 15,
    )
    // Incremented once for each frame obtained from the source, including frames later skipped by
    // cadence or dropped by the plan. Reported indices therefore start at 1 and can have gaps in
    // the processed sequence.
    private var frameIndex: Long = 0L
    // Volatile because isFrameAfterLastGameReset reads it without holding the object lock that
    // resetGame writes under.
    @Volatile private var lastFrameIndexBeforeGameReset: Long = 0L
    // Sticky between frames: once set, the black-screen check keeps running on later frames until
    // a frame has recognized cards or the check no longer finds it mostly black.
    private var screenRecordBlocked: Boolean = false
    // Both stay null until the first frame, which handleFrameGeometry treats as "no previous size"
    // rather than as a change.
    private var lastFrameWidth: Int? = null
    private var lastFrameHeight: Int? = null
    // Long.MIN_VALUE means no detailed diagnostics have been collected yet (or since reset), which
    // forces collection on the next frame.
    private var lastDetailedDiagnosticsAtMs = Long.MIN_VALUE
    private var lastDiagnosticRoute: ModelRouteKey? = null
    // The number of active pool leases when the session first started. close subtracts it so that
    // leases held before this pipeline existed are not counted as leaks.
    private var frameLeaseBaseline: Int? = null

    // Delegates to the runtime; it must happen before frames are processed or the detector has no
    // model to run.
    fun load(model: DetectorModelDescriptor) {
        detectorRuntime.load(model)
    }

    // Registers one model per route key, so the route chosen for each frame, requested or picked
    // by the plan, can be resolved by the runtime.
    fun loadRoutes(models: Map<ModelRouteKey, DetectorModelDescriptor>) {
        detectorRuntime.loadRoutes(models)
    }

    // The baseline is captured only while it is null, so later restarts within a session keep the
    // first value. close clears it so the next session captures a fresh one.
    fun start() {
        if (frameLeaseBaseline == null) {
            frameLeaseBaseline = WindowsFrameBufferPool.snapshot().activeLeases
        }
        frameSource.start()
    }

    // Returns null when the source has no frame, when the cadence gate skips the frame, or when
    // the plan drops it. In every non-result path the finally block closes the source frame and
    // any plan frames.
    @Synchronized
    fun processNextFrame(routeKey: ModelRouteKey): WindowsRecognitionPipelineResult? {
        val pipelineStartedAtMs = clock()
        // Starts the source lazily, so a caller may skip start; this also records the lease
        // baseline on first use.
        if (frameSource.state != FrameSourceState.STARTED) start()
        // Returns before the try block, so a missing frame leaves nothing to close.
        val frame = frameSource.nextFrame() ?: return null
        var plan: WindowsFrameExecutionPlan? = null
        // Set to true only after the result is built. Any earlier return or exception leaves it
        // false, and the finally block then frees the frames.
        var consumedInput = false
        try {
            val frameSourceDiagnostics = frameSource.diagnostics()
            // Errors in the capture hook are swallowed so an observer cannot abort recognition.
            // The hook sees the frame before frameIndex is incremented.
            runCatching { capturedFrameConsumer(frame) }
            frameIndex += 1
            report(
                "frame_captured",
                mapOf(
                    "frameIndex" to frameIndex,
                    "timestampMs" to frame.timestampMs,
                    "imageWidth" to frame.width,
                    "imageHeight" to frame.height,
                    "captureStrategy" to (frameSourceDiagnostics["capture_strategy"] ?: frame.source.kind.name.lowercase()),
                    "captureBackend" to frameSourceDiagnostics["capture_backend"],
                    "captureSemantics" to frameSourceDiagnostics["capture_semantics"],
                    "captureDegraded" to frameSourceDiagnostics["capture_degraded"],
                    "captureDegradedReason" to frameSourceDiagnostics["capture_degraded_reason"],
                    "captureRecoveryCount" to frameSourceDiagnostics["capture_recovery_count"],
                    "capturePhase" to frameSourceDiagnostics["capture_phase"],
                    "captureSourceWidth" to frameSourceDiagnostics["capture_source_width"],
                    "captureSourceHeight" to frameSourceDiagnostics["capture_source_height"],
                    "captureTopOffsetPx" to frameSourceDiagnostics["capture_top_offset_px"],
                    "captureBottomOffsetPx" to frameSourceDiagnostics["capture_bottom_offset_px"],
                    "captureLeftOffsetPx" to frameSourceDiagnostics["capture_left_offset_px"],
                    "captureRightOffsetPx" to frameSourceDiagnostics["capture_right_offset_px"],
                    "frameSourceKind" to frame.source.kind.name,
                    "frameSourceId" to frame.source.id,
                ),
            )
            // Runs before the cadence check so a size change resets the gate before it decides
            // whether this frame runs.
            handleFrameGeometry(frame)
            // Cadence applies only to the preprocessed path. LEGACY_FULL, or having no
            // coordinator, bypasses both the gate and the plan, and such frames are never skipped
            // for cadence.
            if (
                preprocessCoordinator != null &&
                routeKey != ModelRouteKey.LEGACY_FULL &&
                !preprocessCadenceGate.shouldRun(preprocessCoordinator.currentPreprocessFps(), frame.timestampMs)
            ) {
                diagnosticsReporter.report(
                    RecognitionDiagnosticsEvent(
                        name = "windows_frame_dropped",
                        timestampMs = clock(),
                        properties = mapOf("drop_reason" to "CADENCE_SKIPPED"),
                    ),
                )
                return null
            }
            // A null plan means the unmodified frame goes straight to the detector with the
            // requested route.
            plan = if (preprocessCoordinator == null || routeKey == ModelRouteKey.LEGACY_FULL) {
                null
            } else {
                preprocessCoordinator.process(frame)
            }
            // A drop is reported with the plan's own diagnostics plus its reason, and no
            // detection, classification or postprocessing happens.
            if (plan is WindowsFrameExecutionPlan.Dropped) {
                diagnosticsReporter.report(
                    RecognitionDiagnosticsEvent(
                        name = "windows_frame_dropped",
                        timestampMs = clock(),
                        properties = plan.diagnostics + ("drop_reason" to plan.reason),
                    ),
                )
                return null
            }
            // A plan's route overrides the requested one. The requested key is still reported
            // separately as requestedRouteKey and route_key_requested.
            val selectedRoute = plan?.routeKey ?: routeKey
            // Calling this updates the throttle state, so it must run exactly once per processed
            // frame.
            val periodicDetailedDiagnostics = shouldCollectDetailedDiagnostics(selectedRoute, frame.timestampMs)
            // The frame the detector actually sees: the packed canvas or the plan's full frame,
            // otherwise the source frame.
            val modelInputFrame = when (plan) {
                is WindowsFrameExecutionPlan.Packed -> plan.frame
                is WindowsFrameExecutionPlan.FullFrame -> plan.frame
                else -> frame
            }
            // NoActiveRegion yields no detector result, yet the frame still flows through the
            // classifiers and postprocessing with an empty card list. Dropped has already returned
            // above and appears only to keep the when exhaustive.
            val detectorResult = when (plan) {
                null -> detectorRuntime.detect(frame = frame, routeKey = routeKey)
                is WindowsFrameExecutionPlan.Packed -> detectorRuntime.detect(
                    frame = plan.frame,
                    routeKey = plan.routeKey,
                )
                is WindowsFrameExecutionPlan.FullFrame -> detectorRuntime.detect(
                    frame = plan.frame,
                    routeKey = plan.routeKey,
                )
                is WindowsFrameExecutionPlan.NoActiveRegion,
                is WindowsFrameExecutionPlan.Dropped -> null
            }
            // Null whenever inference did not run, which makes every timing field below null or
            // fall back.
            val routeTiming = detectorResult?.timing
            val coordinateMapStartedAtMs = clock()
            // Packed detections are in packed-canvas coordinates and are mapped back to the
            // original frame size through the plan's manifest. Other detections are already in
            // full-frame coordinates.
            val mappedCards = if (plan is WindowsFrameExecutionPlan.Packed && detectorResult != null) {
                coordinateMapper.mapPacked(
                    cards = detectorResult.cards,
                    manifest = plan.manifest,
                    originalWidth = frame.width,
                    originalHeight = frame.height,
                )
            } else {
                detectorResult?.cards.orEmpty()
            }
            // The default clock is wall time, which can step backwards; clamping keeps the
            // reported duration non-negative.
            val coordinateMapDurationMs = (clock() - coordinateMapStartedAtMs).coerceAtLeast(0L)
            // The coordinator's live config wins on every frame; the constructor default is used
            // only without a coordinator.
            val cardSuitConfig = preprocessCoordinator?.currentCardSuitRecognitionConfig()
                ?: defaultCardSuitRecognitionConfig
            val cardSuitStartedAtNs = System.nanoTime()
            // The classifiers and Lua OCR read pixels from the plan's postprocess frame when it
            // exists, otherwise from the source frame.
            val postprocessFrame = plan?.postprocessFrame ?: frame
            // Per-card suit diagnostics are gathered only when the feature flag is on and this
            // frame is a detailed-diagnostics frame, limiting their cost to the throttle rate.
            val cardSuitResult = cardSuitClassifier.classify(
                sourceFrame = postprocessFrame,
                cards = mappedCards,
                collectDiagnostics = cardSuitDiagnosticsEnabled && periodicDetailedDiagnostics,
                config = cardSuitConfig,
            )
            // Integer division truncates: 1,999,999 ns reports as 1 ms.
            val cardSuitDurationMs = (System.nanoTime() - cardSuitStartedAtNs) / NANOS_PER_MILLISECOND
            val specialCardAreas = plan?.specialCardSearchAreas
            val eagleStartedAtNs = System.nanoTime()
            // Each special-card stage consumes the previous stage's cards (suit, then eagle, then
            // dragon, then whiteboard), so stage order decides which relabelings can see which.
            val eagleResult = eagleCardClassifier.classifyWithStats(
                postprocessFrame,
                cardSuitResult,
                enabled = cardSuitConfig.eagleCardEnabled,
                areas = specialCardAreas,
            )
            val eagleDurationMs = (System.nanoTime() - eagleStartedAtNs) / NANOS_PER_MILLISECOND
            val dragonResult = dragonCardClassifier.classifyWithStats(
                postprocessFrame,
                eagleResult.cards,
                enabled = cardSuitConfig.dragonCardEnabled,
                areas = specialCardAreas,
            )
            // The gate factory is called per frame, so the whiteboard experiment setting can
            // change between frames.
            val whiteboardGate = whiteboardExperimentGate()
            val whiteboardResult = whiteboardClassifier.classify(
                source = postprocessFrame,
                cards = dragonResult.cards,
                gate = whiteboardGate,
                regions = plan?.preprocess?.regions.orEmpty(),
            )
            // The final card list after every classifier; everything downstream (postprocessing,
            // display, acknowledgement, result) uses it rather than the raw detections.
            val recognizedCards = whiteboardResult.cards
            val cardSuitDiagnostics = recognizedCards.mapNotNull { it.suitRecognition }
            // The vote policy hears only about frames where the detector ran, preferring the
            // detector's total time over the route processor body time.
            routeTiming?.let {
                WindowsInferenceConfirmationVotePolicy.observe(
                    routeKey = selectedRoute,
                    durationMs = it.detectorTotalMs ?: it.routeProcessorBodyMs,
                    timestampMs = frame.timestampMs,
                )
            }
            // Without a plan, the observation covers all areas and is tagged with a source name
            // derived from the frame source kind.
            val observation = RecognitionObservation(
                recognizedCards = recognizedCards,
                imageWidth = frame.width,
                imageHeight = frame.height,
                metadata = plan?.observationMetadata()
                    ?: RecognitionObservationMetadata.allAreas(observationSource(frame.source.kind)),
            )
            // Lua OCR reads from this frame only while postprocessing runs.
            val rawPostprocessResult = WindowsLuaNativeApi.withOcrContext(
                frame = postprocessFrame,
                processor = luaOcrProcessor,
            ) { postprocessor.process(observation) }
            // The check runs when Lua asks for it or when the previous frame was judged blocked,
            // so a blocked state is re-verified every frame.
            val shouldCheckBlackScreen = rawPostprocessResult.needsBlackScreenCheck || screenRecordBlocked
            // Recognized cards always clear the flag. Otherwise the classifier decides when a
            // check is due, else the Lua payload's flag is used. For example, a frame after a
            // blocked one, with no cards and no Lua request, still runs the classifier.
            screenRecordBlocked = when {
                recognizedCards.isNotEmpty() -> false
                shouldCheckBlackScreen -> blackScreenClassifier.isMostlyBlack(frame)
                else -> rawPostprocessResult.displayPayload?.screenRecordBlocked ?: false
            }
            // When postprocessing produced no display payload, one is built from the recognized
            // labels. In both cases the pipeline's own screenRecordBlocked value replaces the
            // payload's.
            val displayPayload =
                (rawPostprocessResult.displayPayload
                    ?: DisplayPayload(availableCardLabelsOverride = recognizedCards.map { it.label }))
                    .copy(screenRecordBlocked = screenRecordBlocked)
            // Recording both requested and performed shows when a check ran only because the
            // previous frame was blocked.
            val postprocessResult = rawPostprocessResult.copy(
                displayPayload = displayPayload,
                diagnostics = rawPostprocessResult.diagnostics + mapOf(
                    "black_screen_check_requested" to rawPostprocessResult.needsBlackScreenCheck,
                    "black_screen_check_performed" to shouldCheckBlackScreen,
                    "screen_record_blocked" to screenRecordBlocked,
                ),
            )
            // Special areas are acknowledged to the coordinator only for planned frames whose
            // postprocessing succeeded, so a failed frame does not advance the coordinator's
            // acknowledgement state.
            val specialAreaAckDetails = if (plan != null && postprocessResult.succeeded) {
                preprocessCoordinator?.acknowledge(plan, recognizedCards, frame.timestampMs).orEmpty()
            } else {
                emptyList()
            }
            // Without a plan, or without a plan_type entry, the plan type falls back to the
            // route's wire value.
            val planType = plan?.diagnostics?.get("plan_type")?.toString() ?: selectedRoute.wireValue
            val fallbackReason = plan?.diagnostics?.get("fallback_reason")?.toString()
            // Describes the coordinate space of the raw detector cards, which stay unmapped in
            // diagnostics; recognized cards are always in full-frame space.
            val coordinateSpace = when (plan) {
                is WindowsFrameExecutionPlan.Packed -> "packed_canvas"
                else -> "full_frame"
            }
            // Raw detections before coordinate mapping and classification, used for counts and
            // diagnostics.
            val rawCards = detectorResult?.cards.orEmpty()
            // Failed or new-game frames always carry detailed evidence.
            val detailedDiagnostics = periodicDetailedDiagnostics ||
                !postprocessResult.succeeded ||
                postprocessResult.events.any { isNewGameDiagnosticEvent(it) }
            // Outside detailed frames the card lists are emptied, so the payloads carry counts but
            // no per-card data.
            val rawDetectionsForDiagnostics = if (detailedDiagnostics) {
                rawCards
            } else {
                emptyList()
            }
            val recognizedCardsForDiagnostics = if (detailedDiagnostics) {
                recognizedCards
            } else {
                emptyList()
            }
            // Each diagnostic card list is capped at MAX_DIAGNOSTIC_CARDS, while detectionCount
            // below still reports the full number.
            val rawDetections = rawDetectionsForDiagnostics.take(MAX_DIAGNOSTIC_CARDS).map(::cardDiagnosticPayload)
            val detectionCount = rawCards.size
            val recognizedCardPayloads =
                recognizedCardsForDiagnostics.take(MAX_DIAGNOSTIC_CARDS).map(::cardDiagnosticPayload)
            val detections = rawDetectionsForDiagnostics.take(MAX_DIAGNOSTIC_CARDS).map(::detectionDiagnosticPayload)
            val preprocessDiagnostics = plan?.diagnostics ?: emptyMap()
            // Non-detailed frames carry only a compact context: plan type, route key, and the
            // fallback reason and preprocess rate when present.
            val routePreprocessContext = if (detailedDiagnostics) {
                preprocessDiagnostics
            } else {
                buildMap<String, Any?> {
                    put("plan_type", planType)
                    put("route_key", selectedRoute.wireValue)
                    fallbackReason?.let { put("fallback_reason", it) }
                    preprocessDiagnostics["preprocess_fps"]?.let { put("preprocess_fps", it) }
                }
            }
            // The compact context has no area_configs entry, so non-detailed frames report an
            // empty map here.
            val areaConfigs = routePreprocessContext["area_configs"] ?: emptyMap<String, Any?>()
            // The underscore-prefixed keys exist only in the full plan diagnostics. In compact
            // frames the map fields become empty, the special area scan an empty list, and
            // luaDecision null.
            val routeContext = RouteFrameDiagnosticContext(
                frameIndex = frameIndex,
                timestampMs = frame.timestampMs,
                frameWidth = frame.width,
                frameHeight = frame.height,
                pipelineStartedAtMs = pipelineStartedAtMs,
                strategyId = routePreprocessContext["strategy_id"]?.toString(),
                strategyVersion = routePreprocessContext["strategy_version"]?.toString(),
                preprocessFps = (routePreprocessContext["preprocess_fps"] as? Number)?.toInt(),
                preprocess = routePreprocessContext.mapValue("_routePreprocess"),
                preprocessConfig = routePreprocessContext.mapValue("_routePreprocessConfig"),
                preprocessLua = routePreprocessContext.mapValue("_routePreprocessLua"),
                handScan = routePreprocessContext.mapValue("_routeHandScan"),
                specialAreaScan = routePreprocessContext.mapListValue("_routeSpecialAreaScan"),
                luaDecision = routePreprocessContext.nullableMapValue("_routeLuaDecision"),
                plan = routePreprocessContext.mapValue("_routePlan"),
                planType = planType,
                routeKey = selectedRoute,
                fallbackReason = fallbackReason,
            )
            // The sample hook receives both the source and model input frames with raw and mapped
            // cards. Its returned map is embedded in the payload; the default returns an empty
            // map.
            val modelInputSample = modelInputSampleCapture(
                WindowsModelInputSampleCapture(
                    sourceFrame = frame,
                    modelInputFrame = modelInputFrame,
                    frameIndex = frameIndex,
                    routeKey = selectedRoute,
                    planType = planType,
                    coordinateSpace = coordinateSpace,
                    rawCards = rawCards,
                    mappedCards = recognizedCards,
                    failureReason = fallbackReason,
                ),
            )
            // Model time prefers the detector total, then the route body time, and is 0 when no
            // inference ran.
            val modelMs = routeTiming?.detectorTotalMs ?: routeTiming?.routeProcessorBodyMs ?: 0L
            val basePayload = RouteDiagnosticPayloads.successPayload(
                context = routeContext,
                rawCards = rawDetectionsForDiagnostics,
                mappedCards = recognizedCardsForDiagnostics,
                routeModel = emptyMap(),
                modelDurationMs = modelMs,
                coordinateMapDurationMs = coordinateMapDurationMs,
                coordinateSpace = coordinateSpace,
                modelInputSample = modelInputSample,
                specialAreaAcked = specialAreaAckDetails.map { it.areaType },
                specialAreaAckDetails = specialAreaAckDetails,
                routeProcessorTiming = routeTiming?.toPayload().orEmpty() + mapOf(
                    "cardSuitMs" to cardSuitDurationMs,
                    "eagleMs" to eagleDurationMs,
                    "dragonCopyMs" to dragonResult.stats.copyMs,
                    "dragonMaskMs" to dragonResult.stats.maskMs,
                    "dragonSearchMs" to dragonResult.stats.searchMs,
                    "whiteboardMs" to whiteboardResult.scan.totalMs,
                ),
            )
            // Success here means inference ran or there was deliberately nothing to run, which is
            // different from postprocessing success in lua_completed. imageWidth and imageHeight
            // are the model input size.
            val routeFramePayload = basePayload + mapOf(
                "success" to (detectorResult != null || plan is WindowsFrameExecutionPlan.NoActiveRegion),
                "requestedRouteKey" to routeKey.wireValue,
                "imageWidth" to modelInputFrame.width,
                "imageHeight" to modelInputFrame.height,
                "modelInputWidth" to modelInputFrame.width,
                "modelInputHeight" to modelInputFrame.height,
                "detectorTiming" to routeTiming?.toPayload(),
                "eagleScan" to eagleResult.stats.toPayload(),
                "dragonScan" to dragonResult.stats.toPayload(),
                "whiteboardScan" to whiteboardResult.scan.toPayload(),
            )
            // Emitted on every processed frame; the size of its card lists depends on
            // detailedDiagnostics.
            report("route_pipeline_frame", routeFramePayload)
            // Entries on the right of a map plus replace earlier ones, so imageWidth and
            // imageHeight here revert to the source frame size while modelInput* keep the model
            // input size.
            report(
                "inference_completed",
                routeFramePayload + mapOf(
                    "imageWidth" to frame.width,
                    "imageHeight" to frame.height,
                    "preprocessTimeMs" to routeTiming?.preprocessMs,
                    "inferenceTimeMs" to (routeTiming?.detectorInferenceMs ?: modelMs),
                    "postprocessTimeMs" to routeTiming?.postprocessMs,
                    "totalTimeMs" to modelMs,
                    "recognizedCards" to rawDetections,
                    "finalRecognizedCards" to recognizedCardPayloads,
                    "detections" to detections,
                    "detectionCount" to detectionCount,
                    "finalRecognizedCount" to recognizedCards.size,
                ),
            )
            // stageDurations is always sent (keys containing "duration" or ending in "_ms"), while
            // the full diagnostics and event list are sent only for detailed frames.
            report(
                "lua_completed",
                linkedMapOf(
                    "frameIndex" to frameIndex,
                    "timestampMs" to frame.timestampMs,
                    "success" to postprocessResult.succeeded,
                    "failureReason" to postprocessResult.errorCode,
                    "recognizedCardCount" to recognizedCards.size,
                    "imageWidth" to frame.width,
                    "imageHeight" to frame.height,
                    "displayChanged" to (rawPostprocessResult.displayPayload != null),
                    "displayPayload" to displayPayload.toDiagnosticMap(),
                    // Raw Lua intent used by the screen-record heuristic.
                    "needsBlackScreenCheck" to rawPostprocessResult.needsBlackScreenCheck,
                    "areaConfigs" to areaConfigs,
                    "stageDurations" to postprocessResult.diagnostics
                        .filterKeys { it.contains("duration", true) || it.endsWith("_ms", true) },
                    "diagnostic" to if (detailedDiagnostics) postprocessResult.diagnostics else emptyMap<String, Any?>(),
                    "eventNames" to postprocessResult.events.mapNotNull {
                        (it["name"] ?: it["type"] ?: it["action"])?.toString()
                    },
                    "events" to if (detailedDiagnostics) postprocessResult.events else emptyList<Map<String, Any?>>(),
                ),
            )
            // Reports the display payload after the pipeline's screen-record override, so it
            // matches what the result carries.
            report(
                "display_updated",
                mapOf(
                    "frameIndex" to frameIndex,
                    "timestampMs" to frame.timestampMs,
                    "displayPayload" to displayPayload.toDiagnosticMap(),
                    "availableCardLabels" to displayPayload.availableCardLabelsOverride.orEmpty(),
                ),
            )
            // The only per-frame event sent to diagnosticsReporter. Full preprocess diagnostics
            // are included only on detailed frames, and postprocess_status falls back to "ok" or
            // "failed" from the success flag.
            diagnosticsReporter.report(
                RecognitionDiagnosticsEvent(
                    name = "windows_frame_processed",
                    timestampMs = clock(),
                    properties = linkedMapOf(
                        "frame_source_kind" to frame.source.kind.name,
                        "frame_source_id" to frame.source.id,
                        "route_key_requested" to routeKey.wireValue,
                        "route_key" to selectedRoute.wireValue,
                        "image_width" to frame.width,
                        "image_height" to frame.height,
                        "recognized_count" to recognizedCards.size,
                        "card_suit_recognition" to cardSuitDiagnostics.map(::cardSuitDiagnosticPayload),
                        "eagle_scan" to eagleResult.stats.toPayload(),
                        "dragon_scan" to dragonResult.stats.toPayload(),
                        "detector_timing" to routeTiming?.toPayload(),
                        "preprocess" to if (detailedDiagnostics) {
                            preprocessDiagnostics
                        } else {
                            emptyMap<String, Any?>()
                        },
                        "display_labels" to displayPayload.availableCardLabelsOverride,
                        "display_payload" to displayPayload.toDiagnosticMap(),
                        "postprocess_status" to (
                            postprocessResult.diagnostics["postprocess_status"]
                                ?: postprocessResult.succeeded.let { if (it) "ok" else "failed" }
                        ),
                        "ocr_available" to postprocessResult.diagnostics["ocr_available"],
                        "postprocess_error_code" to postprocessResult.errorCode,
                    ),
                ),
            )
            // Ownership of frame and modelInputFrame passes to the caller through this result.
            // pipelineDurationMs comes from the durationMs entry of the route payload and is 0
            // when that entry is absent or not a number.
            val result = WindowsRecognitionPipelineResult(
                frame = frame,
                modelInputFrame = modelInputFrame,
                frameIndex = frameIndex,
                recognizedCards = recognizedCards,
                rawRecognizedCount = detectorResult?.cards?.size ?: 0,
                observation = observation,
                postprocessResult = postprocessResult,
                displayPayload = displayPayload,
                routeKey = selectedRoute,
                preprocessDiagnostics = preprocessDiagnostics,
                planType = planType,
                coordinateSpace = coordinateSpace,
                fallbackReason = fallbackReason,
                inferencePerformed = detectorResult != null,
                performanceMetrics = WindowsInferencePerformanceMetrics(
                    pipelineDurationMs = (routeFramePayload["durationMs"] as? Number)?.toLong() ?: 0L,
                    detectorTotalMs = routeTiming?.detectorTotalMs,
                    detectorInferenceMs = routeTiming?.detectorInferenceMs,
                    detectorPreprocessMs = routeTiming?.preprocessMs,
                    detectorPostprocessMs = routeTiming?.postprocessMs,
                ),
                captureDiagnostics = frameSourceDiagnostics,
                cardSuitDiagnostics = cardSuitDiagnostics,
                eagleScan = eagleResult.stats,
                dragonScan = dragonResult.stats,
                whiteboardScan = whiteboardResult.scan,
            )
            // Frees plan-owned frames except the two kept in the result; the keep set is matched
            // by identity.
            closePlanFrames(plan, setOf(frame, modelInputFrame))
            // Set only once closing has completed, so the finally block does not close frames a
            // second time.
            consumedInput = true
            return result
        } finally {
            // Reached on early returns and exceptions: all plan frames and the source frame are
            // closed because no result carries them out.
            if (!consumedInput) {
                closePlanFrames(plan, emptySet())
                frame.close()
            }
        }
    }

    /** Resets per-game state; loaded models stay loaded. */
    @Synchronized
    fun resetGame(): Boolean {
        // The cadence gate, preprocess coordinator, screen-record flag and diagnostics throttle
        // are cleared even when the postprocessor cannot be reset.
        preprocessCadenceGate.reset()
        preprocessCoordinator?.reset()
        screenRecordBlocked = false
        lastDetailedDiagnosticsAtMs = Long.MIN_VALUE
        lastDiagnosticRoute = null
        // Returns false when the postprocessor is not resettable. The reset marker is then left
        // alone, so isFrameAfterLastGameReset reflects only postprocessor resets.
        val resettable = postprocessor as? WindowsResettablePostprocessor ?: return false
        resettable.resetGame()
        // Frames with a higher index count as after the reset. For example, a reset after frame 40
        // makes frame 41 onward report true.
        lastFrameIndexBeforeGameReset = frameIndex
        return true
    }

    /** Whether the frame with this index came after the last successful game reset. */
    fun isFrameAfterLastGameReset(frameIndex: Long): Boolean =
        frameIndex > lastFrameIndexBeforeGameReset

    // Every resource is closed even if an earlier one fails. The first failure is rethrown at the
    // end, after the lease check has run.
    @Synchronized
    override fun close() {
        var failure: Throwable? = null
        // Records only the first failure; later failures are dropped.
        fun closeStep(block: () -> Unit) {
            runCatching(block).onFailure {
                if (failure == null) {
                    failure = it
                }
            }
        }
        closeStep { frameSource.close() }
        closeStep { detectorRuntime.close() }
        closeStep { whiteboardClassifier.close() }
        preprocessCoordinator?.let { coordinator -> closeStep { coordinator.close() } }
        (postprocessor as? AutoCloseable)?.let { closeable -> closeStep { closeable.close() } }
        // Taken after the resources are closed, so any leases they released are no longer counted.
        val leases = WindowsFrameBufferPool.snapshot()
        // With no baseline (start never ran), the current count is used, which makes the leak
        // count zero.
        val baseline = frameLeaseBaseline ?: leases.activeLeases
        // For example, a baseline of 2 with 5 active leases reports 3 leaked; fewer leases than
        // the baseline clamps to 0.
        val leakedLeases = (leases.activeLeases - baseline).coerceAtLeast(0)
        // Cleared so the next start in a new session captures a fresh baseline.
        frameLeaseBaseline = null
        if (leakedLeases > 0) {
            WindowsFrameMemoryMetrics.recordLeaks(leakedLeases)
            diagnosticsReporter.report(
                RecognitionDiagnosticsEvent(
                    name = "windows_frame_lease_unreleased",
                    timestampMs = clock(),
                    properties = mapOf(
                        "active_leases" to leakedLeases,
                        "in_use_buffers" to leases.inUseBuffers,
                        "total_buffers" to leases.totalBuffers,
                    ),
                ),
            )
            // Under the strict system property, a leak becomes an exception thrown here, which
            // takes precedence over any stored close failure.
            if (
                java.lang.Boolean.getBoolean(STRICT_FRAME_LEASE_PROPERTY) &&
                leakedLeases != 0
            ) {
                throw IllegalStateException("Windows frame leases were not released at session end")
            }
        }
        // Rethrows the first resource close failure only when no strict-lease exception was
        // thrown.
        failure?.let { throw it }
    }

    private companion object {
        /**
         * Upper bound on cards per diagnostic list, limiting payload size on frames with many
         * detections.
         */
        const val MAX_DIAGNOSTIC_CARDS = 128
        /** Minimum interval between detailed diagnostics for the same route. */
        const val DETAILED_DIAGNOSTIC_INTERVAL_MS = 1_000L
        /**
         * System property that turns frame leases still held at close into a hard failure
         * instead of a telemetry-only leak signal.
         */
        const val STRICT_FRAME_LEASE_PROPERTY = "velvitix.windows.strictFrameLeases"
        /**
         * Divisor turning System.nanoTime differences into whole milliseconds for the classifier
         * timings.
         */
        const val NANOS_PER_MILLISECOND = 1_000_000L
    }

    // Exhaustive over the source kinds, so adding a kind requires a name here for observation
    // metadata.
    private fun observationSource(kind: FrameSourceKind): String = when (kind) {
        FrameSourceKind.REPLAY -> "windows_replay"
        FrameSourceKind.WINDOWS_CAPTURE -> "windows_capture"
        FrameSourceKind.SYNTHETIC -> "windows_synthetic"
    }

    /**
     * Any change in capture size resets the geometry-derived preprocessing state.
     */
    private fun handleFrameGeometry(frame: FrameImage) {
        // The first frame only records its size. Later frames act only when the width or height
        // differs from the previous frame.
        val previousWidth = lastFrameWidth
        val previousHeight = lastFrameHeight
        lastFrameWidth = frame.width
        lastFrameHeight = frame.height
        if (
            previousWidth == null ||
            previousHeight == null ||
            (previousWidth == frame.width && previousHeight == frame.height)
        ) {
            return
        }
        // Resetting the gate makes the next frame eligible regardless of cadence, and the
        // coordinator rebuilds any state that depends on frame size.
        preprocessCadenceGate.reset()
        preprocessCoordinator?.onFrameGeometryChanged()
        diagnosticsReporter.report(
            RecognitionDiagnosticsEvent(
                name = "windows_frame_geometry_changed",
                timestampMs = clock(),
                properties = mapOf(
                    "old_width" to previousWidth,
                    "old_height" to previousHeight,
                    "new_width" to frame.width,
                    "new_height" to frame.height,
                ),
            ),
        )
    }

    // linkedMapOf keeps a fixed key order in the evidence output; bounds are nested as x, y, width
    // and height.
    private fun cardDiagnosticPayload(card: RecognizedCardModel): Map<String, Any?> = linkedMapOf(
        "label" to card.label,
        "originalLabel" to card.originalLabel,
        "confidence" to card.confidence,
        "classId" to card.classId,
        "sourceTrackId" to card.sourceTrackId,
        "sourceRegionId" to card.sourceRegionId,
        "sourceAreaType" to card.sourceAreaType,
        "suit" to card.suit,
        "isWildJoker" to card.isWildJoker,
        "suitRecognition" to card.suitRecognition?.let(::cardSuitDiagnosticPayload),
        "bounds" to linkedMapOf(
            "x" to card.bounds.x,
            "y" to card.bounds.y,
            "width" to card.bounds.width,
            "height" to card.bounds.height,
        ),
    )

    // Flattens the bounds into the top level and exposes originalLabel as className alongside the
    // label fields.
    private fun detectionDiagnosticPayload(card: RecognizedCardModel): Map<String, Any?> = linkedMapOf(
        "x" to card.bounds.x,
        "y" to card.bounds.y,
        "width" to card.bounds.width,
        "height" to card.bounds.height,
        "confidence" to card.confidence,
        "classId" to card.classId,
        "className" to card.originalLabel,
        "label" to card.label,
        "originalLabel" to card.originalLabel,
        "sourceAreaType" to card.sourceAreaType,
        "suit" to card.suit,
        "isWildJoker" to card.isWildJoker,
        "suitRecognition" to card.suitRecognition?.let(::cardSuitDiagnosticPayload),
    )

    // Shared by per-card payloads and the windows_frame_processed event so both report suit
    // recognition with the same keys.
    private fun cardSuitDiagnosticPayload(diagnostic: CardSuitRecognitionDiagnostic): Map<String, Any?> =
        linkedMapOf(
            "status" to diagnostic.status,
            "resultSuit" to diagnostic.resultSuit,
            "isWildJoker" to diagnostic.isWildJoker,
            "wildJokerEnabled" to diagnostic.wildJokerEnabled,
            "configSource" to diagnostic.configSource,
            "recognitionEnabled" to diagnostic.recognitionEnabled,
            "maxMseExclusive" to diagnostic.maxMseExclusive,
            "durationMs" to diagnostic.durationMs,
            "attempts" to diagnostic.attempts,
        )

    // Stamps evidence events with the pipeline clock at emission time, not with the frame
    // timestamp.
    private fun report(name: String, properties: Map<String, Any?>) {
        evidenceReporter.report(RecognitionDiagnosticsEvent(name, clock(), properties))
    }

    // Per-route throttle. For example, route A at 0 ms collects, A at 500 skips, A at 1000
    // collects, and B at 1100 collects because the route changed. Alternating routes therefore
    // collect on every frame.
    private fun shouldCollectDetailedDiagnostics(
        route: ModelRouteKey,
        timestampMs: Long,
    ): Boolean {
        // The MIN_VALUE test short-circuits before the subtraction, which would otherwise overflow
        // and compare wrongly.
        val shouldCollect = lastDiagnosticRoute != route ||
            lastDetailedDiagnosticsAtMs == Long.MIN_VALUE ||
            timestampMs - lastDetailedDiagnosticsAtMs >= DETAILED_DIAGNOSTIC_INTERVAL_MS
        // Only a collecting frame moves the window, so skipped frames do not push the next
        // collection further out.
        if (!shouldCollect) return false
        lastDiagnosticRoute = route
        lastDetailedDiagnosticsAtMs = timestampMs
        return true
    }

    // The event name comes from name, type or action, in that order, and matching is a
    // case-insensitive substring test.
    private fun isNewGameDiagnosticEvent(event: Map<String, Any?>): Boolean {
        val name = (event["name"] ?: event["type"] ?: event["action"])?.toString().orEmpty()
            .lowercase()
        return "new_game" in name || "game_reset" in name
    }

    // Plan variants can share one frame instance between their model and postprocess frames.
    // Closing is deduplicated by identity so no frame is closed twice, and frames in keep survive.
    private fun closePlanFrames(
        plan: WindowsFrameExecutionPlan?,
        keep: Set<FrameImage>,
    ) {
        val frames = when (plan) {
            is WindowsFrameExecutionPlan.Packed -> listOf(plan.frame, plan.postprocessFrame)
            is WindowsFrameExecutionPlan.FullFrame -> listOf(plan.frame, plan.postprocessFrame)
            is WindowsFrameExecutionPlan.NoActiveRegion -> listOf(plan.postprocessFrame)
            is WindowsFrameExecutionPlan.Dropped -> listOf(plan.postprocessFrame)
            null -> emptyList()
        }
        val identities = IdentityHashMap<FrameImage, Boolean>()
        for (frame in frames) {
            // Skips null postprocess frames, already-seen instances and kept frames; identity
            // comparison is used because FrameImage equality may not mean the same buffer.
            if (frame != null && identities.put(frame, true) == null && keep.none { it === frame }) {
                frame.close()
            }
        }
    }
}

/**
 * Missing or non-map values become an empty map, so diagnostic context fields are never null.
 */
private fun Map<String, Any?>.mapValue(
    key: String
): Map<String, Any?> {
    return nullableMapValue(key) ?: emptyMap()
}

@Suppress("UNCHECKED_CAST")
private fun Map<String, Any?>.nullableMapValue(
    key: String
): Map<String, Any?>? {
    // Keys are converted with toString. Keys that stringify the same, such as 1 and "1", collapse,
    // and associate keeps the last one.
    val source = this[key] as? Map<Any?, Any?> ?: return null
    return source.entries.associate { entry ->
        entry.key.toString() to entry.value
    }
}

@Suppress("UNCHECKED_CAST")
private fun Map<String, Any?>.mapListValue(
    key: String
): List<Map<String, Any?>> {
    // A missing or non-list value gives an empty list, and list elements that are not maps are
    // dropped rather than failing.
    return (this[key] as? List<Any?>).orEmpty().mapNotNull { value ->
        val source = value as? Map<Any?, Any?> ?: return@mapNotNull null
        source.entries.associate { entry ->
            entry.key.toString() to entry.value
        }
    }
}
