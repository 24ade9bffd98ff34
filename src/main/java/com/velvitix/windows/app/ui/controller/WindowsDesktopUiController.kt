package com.velvitix.windows.app.ui.controller

import com.velvitix.windows.app.account.WindowsAccountCoordinatorPort
import com.velvitix.windows.app.bootstrap.WindowsAppBootstrap
import com.velvitix.windows.app.bootstrap.WindowsHostBootstrapResult
import com.velvitix.windows.app.customer.WindowsCustomerServiceResult
import com.velvitix.windows.app.promotion.WindowsPromotionGateway
import com.velvitix.windows.app.runtime.WindowsCaptureWindowListPort
import com.velvitix.windows.app.runtime.WindowsCaptureWindowRepository
import com.velvitix.windows.app.runtime.WindowsLiveRecognitionControlPort
import com.velvitix.windows.app.runtime.WindowsLiveRecognitionStartRequest
import com.velvitix.windows.app.runtime.WindowsLiveRecognitionStarter
import com.velvitix.windows.app.session.WindowsSessionAnomalyEvent
import com.velvitix.windows.app.settings.WindowsAppDirectories
import com.velvitix.windows.app.ui.settings.WindowsUiSettingsStore
import com.velvitix.windows.app.ui.state.WindowsAiRecordUiState
import com.velvitix.windows.app.ui.state.WindowsDesktopUiState
import com.velvitix.windows.app.ui.state.WindowsStartupSyncState
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

/** Maps the shared desktop settings/bootstrap facts to one immutable UI state snapshot. */
class WindowsDesktopUiController(
    private val uiSettingsStore: WindowsUiSettingsStore = WindowsUiSettingsStore(WindowsAppDirectories.default().root),
    private val appBootstrap: WindowsAppBootstrap = WindowsAppBootstrap(),
    private val bootstrap: suspend (Boolean) -> WindowsHostBootstrapResult = appBootstrap::bootstrap,
    private val startAdapter: WindowsRecordingStartAdapter = WindowsRecordingStartAdapter(),
    private val captureWindowListPort: WindowsCaptureWindowListPort = WindowsCaptureWindowRepository(),
    private val liveRecognitionControlPort: WindowsLiveRecognitionControlPort? = null,
    // Only prepared here when the built-in recognition control is used.
    private val prepareLuaBundle: (suspend (WindowsLiveRecognitionStartRequest) -> Unit)? =
        if (liveRecognitionControlPort == null) appBootstrap::prepareLuaBundle else null,
    private val accountCoordinatorOverride: WindowsAccountCoordinatorPort? = null,
    private val promotionGatewayOverride: WindowsPromotionGateway? = null,
    private val customerServiceAction: (suspend () -> WindowsCustomerServiceResult)? = null,
    private val membershipPaymentPort: WindowsMembershipPaymentPort =
        WindowsUnavailableMembershipPaymentPort,
    private val luaBusinessEventSink: (String, Map<String, Any?>) -> Unit = { _, _ -> },
    private val clockMs: () -> Long = { System.currentTimeMillis() },
) {

    // Lazy so the starter and its bootstrap-backed parts are built only when no control port was
    // injected and recognition control is first read.
    private val defaultLiveRecognitionControlPort: WindowsLiveRecognitionControlPort by lazy {
        WindowsLiveRecognitionStarter(
            businessScriptSource = appBootstrap.modelCenterLuaBundleSource.businessScriptSource,
            preprocessScriptSource = appBootstrap.modelCenterLuaBundleSource.preprocessScriptSource,
            recognitionAreaProvider = appBootstrap.areaConfigRuntime,
            accountCoordinatorProvider = { resolveAccountCoordinator() },
            recognitionDiagnosticsReporter = appBootstrap.recognitionDiagnosticsReporter,
            diagnosticEvidenceReporter = appBootstrap.diagnosticEvidenceReporter,
            diagnosticRuntime = appBootstrap.diagnosticRuntime,
            businessDataUploadRuntime = appBootstrap.businessDataUploadRuntime,
            luaBusinessEventSink = luaBusinessEventSink,
            prepareLuaBundle = appBootstrap::prepareLuaBundle,
        )
    }

    private var environmentAccountCoordinator: WindowsAccountCoordinatorPort? = null

    // Always read from appBootstrap, even when a different bootstrap lambda is injected.
    val sessionAnomalies: Flow<WindowsSessionAnomalyEvent> = appBootstrap.sessionAnomalies

    // An injected control port wins over the lazily built default one.
    private val recognitionControl: WindowsLiveRecognitionControlPort
        get() = liveRecognitionControlPort ?: defaultLiveRecognitionControlPort

    /** Builds the state from saved settings and capture windows, then applies the bootstrap result if it succeeds. */
    suspend fun loadInitialState(): WindowsDesktopUiState {
        val settings = uiSettingsStore.load()
        val aiState = WindowsAiRecordUiState.fromSettings(settings)
        // Window enumeration runs on the IO dispatcher so the caller's thread is not blocked.
        val captureState = withContext(Dispatchers.IO) {
            // The selected id comes from this result, not straight from settings.
            loadCaptureWindows(settings.selectedCaptureWindowId, false)
        }
        // Built before bootstrap runs so it can serve as the fallback state.
        val base = WindowsDesktopUiState(
            aiRecord = aiState,
            captureWindows = captureState.windows,
            captureWindowError = captureState.errorMessage,
            selectedCaptureWindowId = captureState.selectedId,
        )
        // Any failure in bootstrap or mapping still yields the saved settings and capture windows.
        return try {
            // The non-syncing bootstrap leaves the startup sync state at IDLE.
            mapBootstrapResult(base, bootstrap(false), WindowsStartupSyncState.IDLE)
        } catch (e: Throwable) {
            base
        }
    }

    /** Runs a synchronizing bootstrap; keeps the current state when it fails. */
    suspend fun syncOnStartup(current: WindowsDesktopUiState): WindowsDesktopUiState {
        return try {
            // Maps onto the caller's current state, so fields that bootstrap does not set keep
            // their values.
            mapBootstrapResult(current, bootstrap(true), WindowsStartupSyncState.SYNCED)
        } catch (e: Throwable) {
            current
        }
    }

    private companion object {
        /**
         * Four-digit year, dotted date parts, 24-hour clock, no seconds.
         */
        val MEMBERSHIP_TIME_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm")
    }
}
