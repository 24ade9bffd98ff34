/*
 * Builds the Windows app's service graph once, on first use, and hands out its parts. A lazily
 * built runtime wires together settings, environment, device identity, session storage, network
 * and config services, the diagnostic and crash upload pipeline, area config, business data
 * upload, membership and account coordination. The public properties simply forward to fields of
 * that runtime. The suspend helpers turn a live recognition start request into config repository
 * or Lua bundle calls. hostStatus restores or refreshes the account, optionally refreshes remote
 * config with failures kept as warnings, and returns an app environment plus a status report made
 * of string values.
 */
package com.velvitix.windows.app.bootstrap

import com.velvitix.recognition.core.diagnostics.RecognitionDiagnosticsEvent
import com.velvitix.recognition.core.host.RecognitionDiagnosticsReporter
import com.velvitix.windows.app.account.WindowsAccountCoordinator
import com.velvitix.windows.app.account.WindowsAccountCoordinatorPort
import com.velvitix.windows.app.area.WindowsAreaConfigCacheStore
import com.velvitix.windows.app.area.WindowsAreaConfigRuntime
import com.velvitix.windows.app.customer.WindowsCustomerServiceActionHandler
import com.velvitix.windows.app.dataupload.WindowsBusinessDataUploadRuntime
import com.velvitix.windows.app.diagnostics.WindowsAppLog
import com.velvitix.windows.app.diagnostics.WindowsBackendStsTokenProvider
import com.velvitix.windows.app.diagnostics.WindowsCrashBootstrap
import com.velvitix.windows.app.diagnostics.WindowsCrashSpoolStore
import com.velvitix.windows.app.diagnostics.WindowsCrashUploadDispatcher
import com.velvitix.windows.app.diagnostics.WindowsDiagnosticRuntime
import com.velvitix.windows.app.diagnostics.WindowsDiagnosticSessionCoordinator
import com.velvitix.windows.app.diagnostics.WindowsDiagnosticSpoolStore
import com.velvitix.windows.app.diagnostics.WindowsDiagnosticUploadDispatcher
import com.velvitix.windows.app.diagnostics.WindowsDiagnosticWorkScheduler
import com.velvitix.windows.app.diagnostics.WindowsDiagnosticsFileReporter
import com.velvitix.windows.app.diagnostics.WindowsNetworkDiagnosticsReporter
import com.velvitix.windows.app.diagnostics.WindowsOssDiagnosticObjectUploader
import com.velvitix.windows.app.host.WindowsAccountState
import com.velvitix.windows.app.host.WindowsGameSelection
import com.velvitix.windows.app.host.WindowsLuaBundlePrepareResult
import com.velvitix.windows.app.host.WindowsLuaBundleRequest
import com.velvitix.windows.app.host.WindowsModelCenterLuaBundleSource
import com.velvitix.windows.app.host.WindowsNetworkEncryptedConfigSource
import com.velvitix.windows.app.host.WindowsNetworkModelConfigSource
import com.velvitix.windows.app.host.WindowsProductIdentity
import com.velvitix.windows.app.host.WindowsRecognitionHostServicesFactory
import com.velvitix.windows.app.host.WindowsRecognitionHostSourceBundle
import com.velvitix.windows.app.membership.WindowsMembershipCoordinator
import com.velvitix.windows.app.membership.WindowsMembershipRefreshReason
import com.velvitix.windows.app.membership.WindowsMembershipSyncState
import com.velvitix.windows.app.network.config.WindowsConfigRepository
import com.velvitix.windows.app.promotion.WindowsPromotionGateway
import com.velvitix.windows.app.runtime.WindowsLiveRecognitionStartRequest
import com.velvitix.windows.app.session.WindowsSessionAnomalyEvent
import com.velvitix.windows.app.session.WindowsSessionAnomalyEvents
import com.velvitix.windows.app.session.WindowsSessionStore
import com.velvitix.windows.app.settings.WindowsAppDirectories
import com.velvitix.windows.app.settings.WindowsBuildEnvironment
import com.velvitix.windows.app.settings.WindowsLocalSettings
import com.velvitix.windows.app.settings.WindowsRuntimeEnvironment
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import java.util.Locale

/**
 * Constructing the bootstrap does no work: the first access to any runtime-backed property or
 * method pays for building the graph. That includes reading settings from disk, loading or
 * creating the device identity and preparing the crash spool.
 */
class WindowsAppBootstrap(
    internal val dependencies: WindowsAppBootstrapDependencies = WindowsAppBootstrapDependencies(),
) {
    /**
     * SYNCHRONIZED means concurrent first callers build the graph only once. If createRuntime
     * throws, lazy keeps no value, so the next access runs the whole build again.
     */
    private val runtime: WindowsBootstrapRuntime by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        createRuntime()
    }

    /**
     * Read from a shared holder rather than the runtime, so collecting anomalies does not force
     * the runtime to be built. The session anomaly handler in createRuntime sends into this same
     * holder.
     */
    val sessionAnomalies: Flow<WindowsSessionAnomalyEvent> = WindowsSessionAnomalyEvents.events

    /**
     * This getter and the forwarding getters below all build the runtime on first call, then
     * return the same instance on every later call.
     */
    val accountCoordinator: WindowsAccountCoordinatorPort
        get() = runtime.accountCoordinator

    val customerServiceHandler: WindowsCustomerServiceActionHandler
        get() = runtime.customerServiceHandler

    val promotionGateway: WindowsPromotionGateway
        get() = runtime.promotionGateway

    val areaConfigRuntime: WindowsAreaConfigRuntime
        get() = runtime.areaConfigRuntime

    /**
     * This is the diagnostics file writer itself, not the session coordinator exposed by
     * diagnosticEvidenceReporter below.
     */
    val recognitionDiagnosticsReporter: RecognitionDiagnosticsReporter
        get() = runtime.diagnosticsReporter

    val diagnosticRuntime: WindowsDiagnosticRuntime
        get() = runtime.diagnosticRuntime

    /**
     * Exposes the diagnostic session coordinator through the reporter interface; createRuntime
     * attaches this same coordinator to the file writer.
     */
    val diagnosticEvidenceReporter: RecognitionDiagnosticsReporter
        get() = runtime.diagnosticCoordinator

    val businessDataUploadRuntime: WindowsBusinessDataUploadRuntime
        get() = runtime.businessDataUploadRuntime

    val modelCenterLuaBundleSource: WindowsModelCenterLuaBundleSource
        get() = runtime.modelCenterLuaBundleSource

    /**
     * Passes query and type straight to the config repository; a null type is forwarded unchanged.
     */
    suspend fun fuzzySearch(query: String, type: String? = null): List<String> =
        runtime.configRepository.fuzzySearch(query, type)

    /**
     * Copies only the four game fields of the start request into a bundle request; no other field
     * of the request reaches the Lua source.
     */
    suspend fun prepareLuaBundle(request: WindowsLiveRecognitionStartRequest): WindowsLuaBundlePrepareResult =
        runtime.modelCenterLuaBundleSource.prepare(
            WindowsLuaBundleRequest(
                gameName = request.gameName,
                gameMode = request.gameMode,
                playerCount = request.playerCount,
                deckCount = request.deckCount,
            )
        )

    /**
     * Returns null when there is no game config for this selection, when it carries no hand count,
     * or when the count is not positive. For example, a count of 0 or -1 becomes null, while 4
     * stays 4.
     */
    suspend fun expectedHandCount(request: WindowsLiveRecognitionStartRequest): Int? =
        runtime.configRepository.gameConfig(
            request.gameName,
            request.gameMode,
            request.playerCount,
            request.deckCount,
        )?.expectedHandCount
            ?.takeIf { it > 0 }

    /**
     * Uses the same field mapping as prepareLuaBundle but calls prepareIfNeeded on the source
     * instead of prepare.
     */
    suspend fun prepareLuaBundleIfNeeded(request: WindowsLiveRecognitionStartRequest): WindowsLuaBundlePrepareResult =
        runtime.modelCenterLuaBundleSource.prepareIfNeeded(
            WindowsLuaBundleRequest(
                gameName = request.gameName,
                gameMode = request.gameMode,
                playerCount = request.playerCount,
                deckCount = request.deckCount,
            )
        )

    /**
     * With refresh true, the account is refreshed for startup and each remote config step is
     * tried. With refresh false, the account is only restored, and commonConfig, gameConfig,
     * encryptedConfig and subscription all stay null. Errors from the account step or the session
     * load are not caught here. Errors from the config steps become warnings, except
     * CancellationException, which is rethrown so a cancelled coroutine still stops.
     */
    suspend fun hostStatus(refresh: Boolean): WindowsHostBootstrapResult {
        val initialAccount = if (refresh) {
            runtime.accountCoordinator.refresh(WindowsMembershipRefreshReason.STARTUP)
        } else {
            runtime.accountCoordinator.restore()
        }
        // Loaded after the account step, so it reflects whatever the refresh or restore left in
        // the session store.
        val session = runtime.sessionStore.load()
        val warnings = mutableListOf<String>()
        // A stale membership of a logged-in user already counts as a partial refresh failure.
        var refreshFailed = initialAccount.identity.isLoggedIn &&
            initialAccount.membershipSyncState == WindowsMembershipSyncState.STALE
        // A policy refresh failure only adds a warning and never sets refreshFailed, so on its own
        // it cannot produce partial_failure.
        if (refresh) {
            runCatching { runtime.diagnosticRuntime.refreshPolicy(runtime.configRepository) }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    warnings += "diagnostic policy refresh failed: ${error.message.orEmpty()}"
                }
        }
        // A failure here yields a null config and a warning, but, like the game config step below,
        // it does not count toward partial_failure.
        val commonConfig = if (refresh) {
            runCatching { runtime.configRepository.commonConfig() }
                .onFailure {
                    if (it is CancellationException) throw it
                    warnings += "common config refresh failed: ${it.message.orEmpty()}"
                }
                .getOrNull()
        } else {
            null
        }
        // The no-argument gameConfig call is used here, unlike expectedHandCount, which passes the
        // selected game fields.
        val gameConfig = if (refresh) {
            runCatching { runtime.configRepository.gameConfig() }
                .onFailure {
                    if (it is CancellationException) throw it
                    warnings += "game config refresh failed: ${it.message.orEmpty()}"
                }
                .getOrNull()
        } else {
            null
        }
        // Only this step and a stale membership mark the refresh as failed. A false result gives
        // "empty"; an exception gives a failed_ value built by failureStatus, along with a
        // warning.
        val encryptedConfig = if (refresh) {
            runCatching { runtime.encryptedConfigProbe.probeDirectionConfig() }
                .fold(
                    onSuccess = { loaded ->
                        if (loaded) {
                            WindowsHostStatusValue("refreshed")
                        } else {
                            refreshFailed = true
                            WindowsHostStatusValue("empty")
                        }
                    },
                    onFailure = {
                        if (it is CancellationException) throw it
                        refreshFailed = true
                        warnings += "encrypted config refresh failed: ${it.message.orEmpty()}"
                        failureStatus(it)
                    },
                )
        } else {
            null
        }
        // Derived from the account snapshot taken at the start of the call. For example, a
        // logged-in user whose membership is STALE gets "stale" here, and refresh becomes
        // partial_failure even if every config step succeeds.
        val subscriptionStatus = when {
            !refresh -> null
            !initialAccount.identity.isLoggedIn -> WindowsHostStatusValue("skipped_not_logged_in")
            initialAccount.membershipSyncState == WindowsMembershipSyncState.FRESH -> WindowsHostStatusValue("refreshed")
            initialAccount.membershipSyncState == WindowsMembershipSyncState.STALE -> WindowsHostStatusValue("stale")
            else -> WindowsHostStatusValue("idle")
        }
        // refresh false always gives skipped_offline, whatever the account state. refresh true
        // gives partial_failure if the encrypted config step failed or came back empty, or if
        // membership is stale.
        val refreshStatus = when {
            !refresh -> WindowsHostStatusValue("skipped_offline")
            refreshFailed -> WindowsHostStatusValue("partial_failure")
            else -> WindowsHostStatusValue("refreshed")
        }
        // A fresh host services instance is created on every call. The game selection is all null
        // because no game has been chosen at this point, and both diagnostics paths wrap the same
        // file writer.
        val environment = WindowsAppEnvironment(
            directories = runtime.directories,
            localSettings = runtime.settings,
            sessionState = session,
            membershipState = initialAccount.membership,
            hostServices = WindowsRecognitionHostServicesFactory.create(
                product = WindowsProductIdentity(
                    productId = runtime.settings.productId,
                    versionName = runtime.settings.versionName,
                    versionCode = runtime.settings.versionCode,
                    channel = runtime.settings.channel,
                    buildType = runtime.settings.buildType,
                ),
                account = WindowsAccountState(
                    userId = session.userId,
                    token = session.token,
                    isLoggedIn = session.isLoggedIn,
                ),
                membership = initialAccount.membership,
                gameSelection = WindowsGameSelection(
                    gameName = null,
                    gameMode = null,
                    playerCount = null,
                    deckCount = null,
                ),
                sourceBundle = runtime.sourceBundle,
                diagnosticsReporter = HostServicesReportFunction(runtime.diagnosticsReporter),
            ),
            hostSourceBundle = runtime.sourceBundle,
            diagnosticsSink = HostEnvironmentReportFunction(runtime.diagnosticsReporter),
            runtimeEnvironment = runtime.environment,
            accountCoordinator = runtime.accountCoordinator,
            accountSnapshot = initialAccount,
        )
        // Most entries are fixed labels, not live checks. modelCenter and luaSource always report
        // skipped_missing_game_context, matching the empty game selection above.
        val status = WindowsHostStatus(
            settings = WindowsHostStatusValue("loaded"),
            baseUrl = runtime.environment.baseUrl,
            productId = runtime.settings.productId,
            channel = runtime.settings.channel,
            buildType = runtime.settings.buildType,
            session = WindowsHostStatusValue(if (session.isLoggedIn) "logged_in" else "logged_out"),
            userId = session.userId,
            hostServices = WindowsHostStatusValue("created"),
            modelConfigSource = WindowsHostStatusValue("configured"),
            luaScriptSource = WindowsHostStatusValue("configured"),
            encryptedConfigSource = WindowsHostStatusValue("configured"),
            diagnostics = WindowsHostStatusValue("configured"),
            refresh = refreshStatus,
            subscription = subscriptionStatus,
            encryptedConfig = encryptedConfig,
            modelCenter = WindowsHostStatusValue("skipped_missing_game_context"),
            luaSource = WindowsHostStatusValue("skipped_missing_game_context"),
            environment = runtime.environment.wireValue,
            deviceIdPresent = runtime.deviceIdPresent,
            warnings = warnings,
        )
        // commonConfig and gameConfig are null when refresh is false or when their step failed.
        return WindowsHostBootstrapResult(environment, status, commonConfig, gameConfig)
    }

    /**
     * The order of steps matters: each service captures ones built before it, and several setup
     * calls run before the runtime is returned, so reordering can hand a service something not yet
     * created.
     */
    private fun createRuntime(): WindowsBootstrapRuntime {
        val directories = dependencies.directoriesProvider()
        // Settings are read from the shared root, and the environment is chosen from those loaded
        // settings before any environment-specific directory exists.
        val loadedSettings = dependencies.settingsStoreFactory(directories.root).load()
        val environment = dependencies.environmentPolicy.resolve(loadedSettings)
        // buildType and both version fields always come from the environment policy and the build
        // environment, so any stored values for them never reach later consumers.
        val settings = loadedSettings.copy(
            buildType = dependencies.environmentPolicy.buildType,
            versionName = WindowsBuildEnvironment.versionName,
            versionCode = WindowsBuildEnvironment.versionCode,
        )
        // Session, Lua cache, diagnostics, area cache and membership data all live under these
        // environment-specific directories, while settings and the device identity stay at the
        // shared root.
        val runtimeDirectories = directories.forEnvironment(environment)
        // Loads the device identity at the shared root, creating one if none exists.
        val deviceId = dependencies.deviceIdentityStoreFactory(directories.root).loadOrCreate()
        // Events the diagnostics file records are also uploaded through the app log.
        val writer = WindowsDiagnosticsFileReporter(
            runtimeDirectories.diagnostics,
            remoteSink = UploadRecognitionFunction(WindowsAppLog),
        )
        // Network diagnostics end up in the same file writer as the other reporters built here.
        val diagnostics = WindowsNetworkDiagnosticsReporter(NetworkDiagnosticsReportFunction(writer), dependencies.clockMs)
        val sessionStore = dependencies.sessionStoreFactory(runtimeDirectories.root, environment)
        // The session provider and both callbacks capture the session store, so network code reads
        // and changes session state through it.
        val networkContext = WindowsNetworkBootstrapContext(
            settings = settings,
            environment = environment,
            deviceId = deviceId,
            sessionProvider = SessionLoadFunction(sessionStore),
            diagnostics = NetworkReportFunction(diagnostics),
            sessionAnomalyHandler = { kind, token ->
                val cleared = sessionStore.clearIfToken(token)
                if (cleared != null) {
                    // An event is only sent when clearIfToken returns a cleared session. If the
                    // failing token no longer matches the stored one, nothing is cleared and
                    // subscribers see no anomaly.
                    WindowsSessionAnomalyEvents.send(WindowsSessionAnomalyEvent(kind, cleared.userId))
                }
            },
            tokenRenewalHandler = { expectedToken, newToken ->
                sessionStore.replaceTokenIfCurrent(expectedToken, newToken)
            },
        )
        val networkService = dependencies.networkServiceFactory(networkContext)
        val configRepository = dependencies.configRepositoryFactory(networkService)
        // currentUserId reads the session store on every call, so the Lua source follows login
        // changes without being rebuilt.
        val modelCenterLuaBundleSource = WindowsModelCenterLuaBundleSource(
            cacheRoot = runtimeDirectories.lua,
            productId = settings.productId,
            appVersionName = settings.versionName,
            appVersionCode = settings.versionCode,
            currentUserId = { sessionStore.load().userId },
            resolve = ModelCenterResolveFunction(configRepository),
            diagnostics = { name, props ->
                writer.report(
                    RecognitionDiagnosticsEvent(
                        name = name,
                        timestampMs = dependencies.clockMs(),
                        properties = props,
                    )
                )
            },
        )
        // The spool shares the diagnostics directory with the file writer and with the crash
        // spool's diagnosticsDir.
        val diagnosticSpool = WindowsDiagnosticSpoolStore(runtimeDirectories.diagnostics)
        // Both providers are evaluated on demand, so token requests use the session token current
        // at that moment.
        val ossStsProvider = WindowsBackendStsTokenProvider(
            baseUrlProvider = { environment.baseUrl },
            tokenProvider = { sessionStore.load().token },
        )
        val ossObjectUploader = WindowsOssDiagnosticObjectUploader(ossStsProvider)
        // prepareForUpload runs here, during the runtime build and before any dispatcher exists.
        val crashSpool = WindowsCrashSpoolStore(
            root = WindowsCrashBootstrap.crashRoot(directories),
            diagnosticsDir = runtimeDirectories.diagnostics,
            clockMs = dependencies.clockMs,
        ).also { it.prepareForUpload() }
        // Crash uploads and diagnostic uploads share one OSS object uploader and its STS token
        // provider.
        val crashUploadDispatcher = WindowsCrashUploadDispatcher(
            spoolStore = crashSpool,
            objectUploader = ossObjectUploader,
            userIdProvider = { sessionStore.load().userId },
            clockMs = dependencies.clockMs,
        )
        val diagnosticUploadDispatcher = WindowsDiagnosticUploadDispatcher(
            spoolStore = diagnosticSpool,
            uploader = ossObjectUploader,
            currentUserId = { sessionStore.load().userId },
        )
        // Both outcome sinks log to the app log, at info level on success and warn level on
        // failure, with fixed event names and their identifiers passed as properties.
        val workScheduler = WindowsDiagnosticWorkScheduler(
            dispatcher = diagnosticUploadDispatcher,
            outcomeSink = { outcome ->
                val properties = mapOf(
                    "session_id" to outcome.sessionId,
                    "segment_id" to outcome.segmentId,
                    "bundle_object_key" to outcome.bundleObjectKey,
                    "index_object_key" to outcome.metadataObjectKey,
                    "error_message" to outcome.errorMessage,
                )
                if (outcome.success) {
                    WindowsAppLog.info("windows_diagnostic_upload_completed", "diagnostics", properties)
                } else {
                    WindowsAppLog.warn("windows_diagnostic_upload_failed", "diagnostics", properties)
                }
            },
            crashDispatcher = crashUploadDispatcher,
            crashOutcomeSink = { outcome ->
                val properties = mapOf(
                    "report_id" to outcome.reportId,
                    "bundle_object_key" to outcome.bundleObjectKey,
                    "error_message" to outcome.errorMessage,
                )
                if (outcome.success) {
                    WindowsAppLog.info("windows_crash_upload_completed", "crash", properties)
                } else {
                    WindowsAppLog.warn("windows_crash_upload_failed", "crash", properties)
                }
            },
        )
        // The coordinator and the runtime below share the spool and the work scheduler, so
        // recorded sessions are drained by the same scheduler that handles crash uploads.
        val diagnosticCoordinator = WindowsDiagnosticSessionCoordinator(
            spoolStore = diagnosticSpool,
            drainScheduler = workScheduler,
            clockMs = dependencies.clockMs,
        )
        val diagnosticRuntime = WindowsDiagnosticRuntime(
            coordinator = diagnosticCoordinator,
            scheduler = workScheduler,
            settings = settings,
            environment = environment,
            sessionStore = sessionStore,
            deviceId = deviceId,
            root = runtimeDirectories.root,
            clockMs = dependencies.clockMs,
        )
        // The writer was created before the coordinator existed, so the coordinator is attached
        // here, after both are built.
        writer.attachSessionReporter(diagnosticCoordinator)
        // Recovery is initialized while the graph is still being built, after the writer is
        // attached to the coordinator.
        diagnosticRuntime.initializeRecovery()
        // The area config source is the encrypted config source built on the config repository;
        // model config and area config both read from that repository.
        val sourceBundle = WindowsRecognitionHostSourceBundle(
            modelConfigSource = WindowsNetworkModelConfigSource(configRepository),
            luaScriptSource = modelCenterLuaBundleSource,
            areaConfigSource = WindowsNetworkEncryptedConfigSource(configRepository),
        )
        val areaConfigRuntime = WindowsAreaConfigRuntime(
            source = sourceBundle.areaConfigSource,
            cacheStore = WindowsAreaConfigCacheStore(runtimeDirectories.root),
        )
        // Set after construction because the area runtime needs the source bundle, which in turn
        // needs the Lua source built earlier.
        diagnosticCoordinator.setAreaProvider(areaConfigRuntime)
        // Upload metadata is kept in a route_data_upload folder under the environment root.
        val businessDataUploadRuntime = WindowsBusinessDataUploadRuntime(
            gateway = DataUploadConfigFunction(configRepository),
            uploader = ossObjectUploader,
            areaProvider = areaConfigRuntime,
            metadataRoot = runtimeDirectories.root.resolve("route_data_upload"),
            settings = settings,
            diagnosticsReporter = { name, props ->
                writer.report(
                    RecognitionDiagnosticsEvent(
                        name = name,
                        timestampMs = dependencies.clockMs(),
                        properties = props,
                    )
                )
            },
            clockMs = dependencies.clockMs,
        )
        // The auth gateway shares the network service and the session store with the rest of the
        // graph.
        val authGateway = dependencies.authGatewayFactory(networkService, sessionStore)
        val membershipStore = dependencies.membershipStoreFactory(
            runtimeDirectories.root,
            dependencies.membershipResolver,
            dependencies.clockMs,
        )
        // The coordinator reaches the session only through the clear-if-current and is-current
        // functions; it does not hold the store directly.
        val membershipCoordinator = WindowsMembershipCoordinator(
            resolver = dependencies.membershipResolver,
            store = membershipStore,
            subscriptionFetch = dependencies.subscriptionFetchFactory(networkService),
            tokenRefresh = MembershipTokenRefreshPort(authGateway),
            clearSessionIfCurrent = ClearIfCurrentFunction(sessionStore),
            isCurrentSession = IsCurrentFunction(sessionStore),
            clockMs = dependencies.clockMs,
            diagnostics = { name, properties ->
                writer.report(
                    RecognitionDiagnosticsEvent(
                        name = name,
                        timestampMs = dependencies.clockMs(),
                        properties = properties,
                    )
                )
            },
        )
        // After a successful login, the callback runs reportPolicyRefreshFailure with the
        // diagnostic runtime, the config repository and the writer.
        val accountCoordinator = WindowsAccountCoordinator(
            auth = authGateway,
            sessionStore = sessionStore,
            membershipCoordinator = membershipCoordinator,
            onLoginSuccess = {
                reportPolicyRefreshFailure(diagnosticRuntime, configRepository, this, writer)
            },
        )
        val promotionGateway = dependencies.promotionGatewayFactory(networkService)
        val customerServiceHandler = WindowsCustomerServiceActionHandler(
            diagnostics = { name, props ->
                writer.report(
                    RecognitionDiagnosticsEvent(
                        name = name,
                        timestampMs = dependencies.clockMs(),
                        properties = props,
                    )
                )
            },
        )
        // deviceIdPresent is false for an empty or whitespace-only device id.
        return WindowsBootstrapRuntime(
            directories = runtimeDirectories,
            settings = settings,
            environment = environment,
            deviceIdPresent = deviceId.isNotBlank(),
            sessionStore = sessionStore,
            sourceBundle = sourceBundle,
            diagnosticsReporter = writer,
            diagnosticRuntime = diagnosticRuntime,
            diagnosticCoordinator = diagnosticCoordinator,
            configRepository = configRepository,
            encryptedConfigProbe = dependencies.encryptedConfigProbeFactory(configRepository),
            accountCoordinator = accountCoordinator,
            promotionGateway = promotionGateway,
            customerServiceHandler = customerServiceHandler,
            areaConfigRuntime = areaConfigRuntime,
            modelCenterLuaBundleSource = modelCenterLuaBundleSource,
            businessDataUploadRuntime = businessDataUploadRuntime,
        )
    }

    /**
     * Turns the exception class name into a snake_case suffix. For example, IllegalStateException
     * becomes failed_illegal_state_exception. The message is cut to 120 characters and stays null
     * if absent, and an anonymous exception class has an empty simple name, giving just failed_.
     */
    private fun failureStatus(error: Throwable): WindowsHostStatusValue {
        val kind = error.javaClass.simpleName
            .replace(Regex("([a-z])([A-Z])"), "$1_$2")
            .lowercase(Locale.US)
        return WindowsHostStatusValue("failed_$kind", error.message?.take(120))
    }

    /**
     * Holds every service built by createRuntime; the public getters and hostStatus read their
     * objects from this one instance.
     */
    private data class WindowsBootstrapRuntime(
        val directories: WindowsAppDirectories,
        val settings: WindowsLocalSettings,
        val environment: WindowsRuntimeEnvironment,
        val deviceIdPresent: Boolean,
        val sessionStore: WindowsSessionStore,
        val sourceBundle: WindowsRecognitionHostSourceBundle,
        val diagnosticsReporter: WindowsDiagnosticsFileReporter,
        val diagnosticRuntime: WindowsDiagnosticRuntime,
        val diagnosticCoordinator: WindowsDiagnosticSessionCoordinator,
        val configRepository: WindowsConfigRepository,
        val encryptedConfigProbe: WindowsEncryptedConfigProbe,
        val accountCoordinator: WindowsAccountCoordinatorPort,
        val promotionGateway: WindowsPromotionGateway,
        val customerServiceHandler: WindowsCustomerServiceActionHandler,
        val areaConfigRuntime: WindowsAreaConfigRuntime,
        val modelCenterLuaBundleSource: WindowsModelCenterLuaBundleSource,
        val businessDataUploadRuntime: WindowsBusinessDataUploadRuntime,
    )
}
