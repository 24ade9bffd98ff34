/*
 * Produces each new WindowsDesktopUiState from the previous one in response to user actions and
 * host services, so callers must pass the latest returned state into the next call or changes are
 * lost. Startup runs loadInitialState, then syncOnStartup and applyStartupSync; both startup paths
 * go through mapBootstrapResult, which also records the account coordinator that the environment
 * supplies. Recording calls go to a recognition control port, which is either injected or a lazily
 * built starter, and most of its runtime snapshots are merged by applyRuntimeSnapshot. Login,
 * logout, membership payment and promotion binding all use applyAccountSnapshot to derive labels
 * and profile state. Settings and capture-window choices are saved through the settings store as
 * they change.
 */
package com.velvitix.windows.app.ui.controller

import com.velvitix.windows.app.account.WindowsAccountCoordinatorPort
import com.velvitix.windows.app.account.WindowsAccountFlowState
import com.velvitix.windows.app.account.WindowsAccountIdentity
import com.velvitix.windows.app.account.WindowsAccountOperationResult
import com.velvitix.windows.app.account.WindowsAccountSnapshot
import com.velvitix.windows.app.bootstrap.WindowsAppBootstrap
import com.velvitix.windows.app.bootstrap.WindowsHostBootstrapResult
import com.velvitix.windows.app.customer.WindowsCustomerServiceResult
import com.velvitix.windows.app.membership.WindowsMembershipRefreshReason
import com.velvitix.windows.app.membership.WindowsMembershipState
import com.velvitix.windows.app.membership.WindowsMembershipSyncState
import com.velvitix.windows.app.membership.WindowsMembershipTier
import com.velvitix.windows.app.promotion.WindowsPromotionCodeStatus
import com.velvitix.windows.app.promotion.WindowsPromotionGateway
import com.velvitix.windows.app.runtime.WindowsCaptureWindowListErrorCode
import com.velvitix.windows.app.runtime.WindowsCaptureWindowListException
import com.velvitix.windows.app.runtime.WindowsCaptureWindowListPort
import com.velvitix.windows.app.runtime.WindowsCaptureWindowOption
import com.velvitix.windows.app.runtime.WindowsCaptureWindowPreviewListPort
import com.velvitix.windows.app.runtime.WindowsCaptureWindowRepository
import com.velvitix.windows.app.runtime.WindowsLiveRecognitionControlPort
import com.velvitix.windows.app.runtime.WindowsLiveRecognitionErrorCode
import com.velvitix.windows.app.runtime.WindowsLiveRecognitionSessionPhase
import com.velvitix.windows.app.runtime.WindowsLiveRecognitionSessionSnapshot
import com.velvitix.windows.app.runtime.WindowsLiveRecognitionStartCode
import com.velvitix.windows.app.runtime.WindowsLiveRecognitionStartRequest
import com.velvitix.windows.app.runtime.WindowsLiveRecognitionStarter
import com.velvitix.windows.app.runtime.WindowsLiveRecognitionStopCode
import com.velvitix.windows.app.runtime.WindowsLiveRecognitionStopRequest
import com.velvitix.windows.app.session.WindowsSessionAnomalyEvent
import com.velvitix.windows.app.session.WindowsSessionAnomalyKind
import com.velvitix.windows.app.settings.WindowsAppDirectories
import com.velvitix.windows.app.ui.settings.WindowsUiSettingsStore
import com.velvitix.windows.app.ui.state.WindowsAiRecordUiState
import com.velvitix.windows.app.ui.state.WindowsCaptureWindowBoundsUiState
import com.velvitix.windows.app.ui.state.WindowsCaptureWindowUiState
import com.velvitix.windows.app.ui.state.WindowsDesktopDialog
import com.velvitix.windows.app.ui.state.WindowsDesktopUiState
import com.velvitix.windows.app.ui.state.WindowsGamePresetOption
import com.velvitix.windows.app.ui.state.WindowsMembershipPaymentUiState
import com.velvitix.windows.app.ui.state.WindowsMembershipStatusLine
import com.velvitix.windows.app.ui.state.WindowsNavigationRoute
import com.velvitix.windows.app.ui.state.WindowsProfileUiState
import com.velvitix.windows.app.ui.state.WindowsPromotionUiState
import com.velvitix.windows.app.ui.state.WindowsRecordingState
import com.velvitix.windows.app.ui.state.WindowsStartupSyncState
import com.velvitix.windows.app.ui.state.WindowsTopBarState
import com.velvitix.windows.app.ui.state.WindowsUiText
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

/** Maps the shared desktop settings/bootstrap facts to one immutable UI state snapshot. */
class WindowsDesktopUiController(
    private val uiSettingsStore: WindowsUiSettingsStore = WindowsUiSettingsStore(WindowsAppDirectories.default().root),
    internal val appBootstrap: WindowsAppBootstrap = WindowsAppBootstrap(),
    private val bootstrap: suspend (Boolean) -> WindowsHostBootstrapResult = WindowsHostStatusReference(appBootstrap)::invoke,
    private val startAdapter: WindowsRecordingStartAdapter = WindowsRecordingStartAdapter(),
    private val captureWindowListPort: WindowsCaptureWindowListPort = WindowsCaptureWindowRepository(),
    private val liveRecognitionControlPort: WindowsLiveRecognitionControlPort? = null,
    // Only prepared here when the built-in recognition control is used.
    private val prepareLuaBundle: (suspend (WindowsLiveRecognitionStartRequest) -> Unit)? =
        if (liveRecognitionControlPort == null) WindowsLuaBundlePreparer(appBootstrap)::invoke else null,
    private val accountCoordinatorOverride: WindowsAccountCoordinatorPort? = null,
    private val promotionGatewayOverride: WindowsPromotionGateway? = null,
    private val customerServiceAction: (suspend () -> WindowsCustomerServiceResult)? = null,
    private val membershipPaymentPort: WindowsMembershipPaymentPort =
        WindowsUnavailableMembershipPaymentPort,
    private val luaBusinessEventSink: (String, Map<String, Any?>) -> Unit = { _, _ -> },
    private val clockMs: () -> Long = WindowsDesktopUiClock::invoke,
) {

    // Built only on first access, so a controller given liveRecognitionControlPort never
    // constructs the starter. The coordinator is passed as a lambda, so the starter always asks
    // accountCoordinator() at call time and sees a coordinator that mapBootstrapResult sets later.
    private val defaultLiveRecognitionControlPort: WindowsLiveRecognitionControlPort by lazy {
        WindowsLiveRecognitionStarter(
            businessScriptSource = appBootstrap.modelCenterLuaBundleSource.businessScriptSource,
            preprocessScriptSource = appBootstrap.modelCenterLuaBundleSource.preprocessScriptSource,
            recognitionAreaProvider = appBootstrap.areaConfigRuntime,
            accountCoordinatorProvider = { accountCoordinator() },
            recognitionDiagnosticsReporter = appBootstrap.recognitionDiagnosticsReporter,
            diagnosticEvidenceReporter = appBootstrap.diagnosticEvidenceReporter,
            diagnosticRuntime = appBootstrap.diagnosticRuntime,
            businessDataUploadRuntime = appBootstrap.businessDataUploadRuntime,
            luaBusinessEventSink = luaBusinessEventSink,
            prepareLuaBundle = { request -> appBootstrap.awaitLuaBundle(request) },
            areaConfigRefresh = WindowsAreaConfigRefresher(this)::invoke,
            expectedHandCountResolver = WindowsExpectedHandCountReference(appBootstrap)::invoke,
        )
    }

    // Written by every successful mapBootstrapResult. While it is null, and with no override,
    // accountCoordinator() falls back to appBootstrap.accountCoordinator.
    private var environmentAccountCoordinator: WindowsAccountCoordinatorPort? = null

    // Read once at construction from appBootstrap. The events are the inputs that
    // handleSessionAnomaly turns into a forced logout and a dialog.
    val sessionAnomalies: Flow<WindowsSessionAnomalyEvent> = appBootstrap.sessionAnomalies

    // An injected control port wins over the lazily built default one.
    private val recognitionControl: WindowsLiveRecognitionControlPort
        get() = liveRecognitionControlPort ?: defaultLiveRecognitionControlPort

    /** Builds the state from saved settings and capture windows, then applies the bootstrap result if it succeeds. */
    suspend fun loadInitialState(): WindowsDesktopUiState {
        // The settings load runs on the caller's context. Only the capture-window enumeration
        // below is moved to the IO dispatcher.
        val settings = uiSettingsStore.load()
        val aiState = WindowsAiRecordUiState.fromSettings(settings)
        val captureState = withContext(Dispatchers.IO) {
            // No thumbnails are loaded at startup. The saved window id survives only if that
            // window is still listed, and otherwise the selection becomes null.
            loadCaptureWindows(settings.selectedCaptureWindowId, false)
        }
        // This state is built from settings and capture data alone, so it is still complete enough
        // to show if the bootstrap step fails.
        val base = WindowsDesktopUiState(
            aiRecordState = aiState,
            captureWindows = captureState.windows,
            captureWindowMessage = captureState.errorMessage,
            selectedCaptureWindowId = captureState.selectedId,
        )
        // Cancellation is rethrown so the caller's coroutine still cancels. Any other failure in
        // bootstrap or in mapBootstrapResult returns base, which keeps its default sync state and
        // account fields.
        return try {
            // The flag is false here and true in syncOnStartup. IDLE records that no startup sync
            // has completed yet.
            mapBootstrapResult(base, bootstrap(false), WindowsStartupSyncState.IDLE)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            base
        }
    }

    /** Runs a synchronizing bootstrap; keeps the current state when it fails. */
    suspend fun syncOnStartup(current: WindowsDesktopUiState): WindowsDesktopUiState {
        // On failure the input state is returned unchanged, so syncState keeps whatever value it
        // had before. A caller sees no failure marker.
        return try {
            mapBootstrapResult(current, bootstrap(true), WindowsStartupSyncState.SYNCED)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            current
        }
    }

    // Fetches the purchasable plans and chooses one to select. Only selectedPlanCode, plans,
    // isLoading and message change; any existing QR order fields are carried over unchanged. A
    // failure keeps the previous plan list and puts the exception message, or a fallback text,
    // into message.
    suspend fun loadMembershipPlans(current: WindowsDesktopUiState): WindowsDesktopUiState {
        return runCatching {
            // Plans with a higher priority come first, so the firstOrNull fallbacks below pick
            // the highest-ranked matching plan.
            membershipPaymentPort.listPlans().sortedByDescending { it.priority }
        }.fold(
            onSuccess = { plans ->
                val preferredType = current.membershipPaymentState.preferredMembershipType
                val selectedPlanCode = current.membershipPaymentState.selectedPlanCode
                current.copy(
                    membershipPaymentState = current.membershipPaymentState.copy(
                        plans = plans,
                        // Keep the current selection if still offered, else prefer the requested type.
                        selectedPlanCode = selectedPlanCode?.takeIf { code -> plans.any { it.planCode == code } }
                            ?: plans.firstOrNull {
                                // Worked example with preferredType "svip" and plans sorted as
                                // A(vip, default), B(svip), C(svip, default): no prior selection,
                                // so this picks C. Without C's default flag, the next fallback
                                // picks B.
                                it.defaultSelected && it.membershipType.equals(preferredType, ignoreCase = true)
                            }?.planCode
                            ?: plans.firstOrNull {
                                // When preferredType is null, equals returns false for every plan,
                                // so both type-based fallbacks are skipped and selection falls to
                                // the default plan or the first plan.
                                it.membershipType.equals(preferredType, ignoreCase = true)
                            }?.planCode
                            ?: plans.firstOrNull { it.defaultSelected }?.planCode
                            ?: plans.firstOrNull()?.planCode,
                        isLoading = false,
                        message = if (plans.isEmpty()) "暂无可购买的会员套餐" else null
                    )
                )
            },
            onFailure = { throwable ->
                if (throwable is CancellationException) throw throwable
                current.copy(
                    membershipPaymentState = current.membershipPaymentState.copy(
                        isLoading = false,
                        message = throwable.message ?: "支付服务暂不可用，请稍后重试"
                    )
                )
            }
        )
    }

    // Choosing a plan clears any QR order, status, expiry and notice, so an order made for one
    // plan is never shown under another. The type preference is dropped because the user has now
    // chosen explicitly. isLoading is left as it was.
    fun selectMembershipPlan(current: WindowsDesktopUiState, planCode: String): WindowsDesktopUiState {
        return current.copy(
            membershipPaymentState = current.membershipPaymentState.copy(
                selectedPlanCode = planCode,
                preferredMembershipType = null,
                entryNotice = null,
                outTradeNo = null,
                qrCodeBase64 = null,
                status = null,
                fulfillmentStatus = null,
                expiresAt = null,
                message = null
            )
        )
    }

    // Unlike prepareMembershipEntry, this keeps the selected plan and any pending QR order. Only
    // the type preference and the entry notice are cleared.
    fun openMembership(current: WindowsDesktopUiState): WindowsDesktopUiState {
        return current.copy(
            selectedRoute = WindowsNavigationRoute.MEMBERSHIP,
            membershipPaymentState = current.membershipPaymentState.copy(
                preferredMembershipType = null,
                entryNotice = null
            )
        )
    }

    // The tier name is lowercased, for example SVIP becomes "svip". It then becomes the
    // preferredMembershipType that loadMembershipPlans matches case-insensitively.
    fun openMembershipUpgrade(
        current: WindowsDesktopUiState,
        tier: WindowsMembershipTier
    ): WindowsDesktopUiState {
        return prepareMembershipEntry(
            current = current,
            preferredMembershipType = tier.name.lowercase(),
            noticeText = null
        )
    }

    // Reached from startRecording when the start check reports MEMBERSHIP_EXPIRED. The renewal
    // notice is shown with no tier preference.
    private fun openMembershipRenewal(current: WindowsDesktopUiState): WindowsDesktopUiState {
        return prepareMembershipEntry(
            current = current,
            preferredMembershipType = null,
            noticeText = "您的会员已到期，续费后可继续使用记牌功能。"
        )
    }

    /**
     * Clearing selectedPlanCode makes the next loadMembershipPlans pick a plan afresh using
     * preferredMembershipType. The notice is shown on the membership page.
     */
    private fun prepareMembershipEntry(
        current: WindowsDesktopUiState,
        preferredMembershipType: String?,
        noticeText: String?
    ): WindowsDesktopUiState {
        // Resets every order-related field and isLoading along with the selection. The membership
        // page therefore starts with no QR code, and the next plan load chooses a plan again.
        return current.copy(
            selectedRoute = WindowsNavigationRoute.MEMBERSHIP,
            membershipPaymentState = current.membershipPaymentState.copy(
                selectedPlanCode = null,
                preferredMembershipType = preferredMembershipType,
                entryNotice = noticeText,
                outTradeNo = null,
                qrCodeBase64 = null,
                status = null,
                fulfillmentStatus = null,
                expiresAt = null,
                isLoading = false,
                message = null
            )
        )
    }

    // Creates a QR payment order for the selected plan. Callers receive only the final state,
    // because the function suspends until the port answers.
    suspend fun createMembershipPayment(current: WindowsDesktopUiState): WindowsDesktopUiState {
        // A logged-out user gets the login dialog instead of an order. openLogin also resets
        // authState.
        if (!current.profileState.isLoggedIn) {
            return openLogin(current).copy(
                membershipPaymentState = current.membershipPaymentState.copy(
                    isLoading = false,
                    message = null
                )
            )
        }
        // With no plan selected, only a prompt message is set and no order is requested.
        val planCode = current.membershipPaymentState.selectedPlanCode
            ?: return current.copy(
                membershipPaymentState = current.membershipPaymentState.copy(
                    message = "请选择会员套餐"
                )
            )
        // Both outcomes below are built from this copy and both set isLoading back to false. The
        // loading flag is therefore never present in the returned state.
        val loading = current.copy(
            membershipPaymentState = current.membershipPaymentState.copy(
                isLoading = true,
                message = null
            )
        )
        // On success the scan instructions are put in message.
        return runCatching { membershipPaymentPort.createQrPayment(planCode) }
            .fold(
                onSuccess = { payment ->
                    loading.copy(
                        membershipPaymentState = loading.membershipPaymentState.copy(
                            isLoading = false,
                            outTradeNo = payment.outTradeNo,
                            qrCodeBase64 = payment.qrCodeBase64,
                            status = payment.status,
                            fulfillmentStatus = payment.fulfillmentStatus,
                            expiresAt = payment.expiresAt,
                            message = "请使用微信扫码支付，支付完成后会员会自动生效"
                        )
                    )
                },
                onFailure = { throwable ->
                    if (throwable is CancellationException) throw throwable
                    loading.copy(
                        membershipPaymentState = loading.membershipPaymentState.copy(
                            isLoading = false,
                            message = throwable.message ?: "支付服务暂不可用，请稍后重试"
                        )
                    )
                }
            )
    }

    // Applies a configuration edit, pushes changed capture offsets to the running recognizer, and
    // persists the result. The transform must be pure: it runs once, and its output is both saved
    // and returned.
    fun updateConfiguration(
        current: WindowsDesktopUiState,
        transform: (WindowsAiRecordUiState) -> WindowsAiRecordUiState,
    ): WindowsDesktopUiState {
        val nextAiRecordState = transform(current.aiRecordState)
        // Offsets are compared by value, so an edit that leaves the effective offsets equal does
        // not call the runtime at all.
        if (
            nextAiRecordState.pokerOverlayPreferences.effectiveCaptureOffsets !=
            current.aiRecordState.pokerOverlayPreferences.effectiveCaptureOffsets
        ) {
            // Calling this goes through recognitionControl. In the default setup, the first offset
            // change therefore builds the lazy starter even when no recording has started.
            recognitionControl.updateCaptureOffsets(
                nextAiRecordState.pokerOverlayPreferences.effectiveCaptureOffsets
            )
        }
        // The window id is copied from the desktop state because it is stored outside
        // aiRecordState. The saved settings must still carry it.
        uiSettingsStore.save(
            nextAiRecordState.toSettings().copy(
                selectedCaptureWindowId = current.selectedCaptureWindowId,
            )
        )
        return current.copy(
            aiRecordState = nextAiRecordState,
        )
    }

    // The choice is saved before the state is returned. The id is not checked against
    // captureWindows, and null clears the saved selection.
    fun selectCaptureWindow(
        current: WindowsDesktopUiState,
        windowId: String?,
    ): WindowsDesktopUiState {
        uiSettingsStore.save(
            current.aiRecordState.toSettings().copy(
                selectedCaptureWindowId = windowId,
            )
        )
        return current.copy(
            selectedCaptureWindowId = windowId,
        )
    }

    suspend fun preloadRecognitionStrategy(current: WindowsDesktopUiState) {
        // Does nothing when a control port was injected, because prepareLuaBundle is then null by
        // default. An explicit loader passed alongside an injected port still runs.
        val loader = prepareLuaBundle ?: return
        // The loader runs with a request built from the current settings and an empty attempt id.
        // It is the same shape that startRecording later prepares with.
        withContext(Dispatchers.IO) {
            loader(current.toLiveRecognitionStartRequest())
        }
    }

    // Re-lists windows without thumbnails. applyCaptureWindowState then persists the selection,
    // which becomes null if the selected window has disappeared.
    suspend fun refreshCaptureWindows(current: WindowsDesktopUiState): WindowsDesktopUiState {
        val captureState = withContext(Dispatchers.IO) {
            loadCaptureWindows(current.selectedCaptureWindowId, false)
        }
        return applyCaptureWindowState(current, captureState)
    }

    // Polls the order status and rewrites status, fulfillment, expiry and the user message. A
    // failure keeps the old status fields and only replaces message.
    suspend fun refreshMembershipPayment(current: WindowsDesktopUiState): WindowsDesktopUiState {
        val paymentState = current.membershipPaymentState
        // With no order number there is nothing to query, and the state is returned as is.
        val outTradeNo = paymentState.outTradeNo ?: return current
        return try {
            val status = membershipPaymentPort.getQrPayment(outTradeNo)
            val updatedPaymentState = paymentState.copy(
                status = status.status,
                fulfillmentStatus = status.fulfillmentStatus,
                expiresAt = status.expiresAt,
                message = paymentMessage(
                    status = status.status,
                    fulfillmentStatus = status.fulfillmentStatus,
                    expiresAt = status.expiresAt,
                ),
            )
            current.copy(membershipPaymentState = updatedPaymentState)
        } catch (error: Throwable) {
            // Cancellation is rethrown here because the catch above receives every Throwable.
            if (error is CancellationException) {
                throw error
            }
            current.copy(
                membershipPaymentState = paymentState.copy(
                    message =
                        error.message ?: "\u652F\u4ED8\u670D\u52A1\u6682\u4E0D\u53EF\u7528\uFF0C\u8BF7\u7A0D\u540E\u91CD\u8BD5",
                ),
            )
        }
    }

    // Polling continues only while an order exists, it has not been fulfilled, it has not expired,
    // and its status is not terminal. A null status keeps polling, because null?.uppercase() is
    // null and null is not in the set.
    fun shouldPollMembershipPayment(
        state: WindowsMembershipPaymentUiState,
    ): Boolean {
        if (state.outTradeNo == null) return false
        if (state.fulfillmentStatus.equals("succeeded", ignoreCase = true)) return false
        if (paymentExpired(state.expiresAt)) return false
        // Example: status "closed" uppercases to CLOSED and stops polling, while "NOTPAY" is not
        // in the set and keeps polling.
        return state.status?.uppercase() !in setOf("CLOSED", "REVOKED", "PAYERROR", "REFUND")
    }

    // The checks run in priority order. Fulfillment success wins over any status; SUCCESS without
    // fulfillment gets its own message; CLOSED or an expired time comes before the other failure
    // codes.
    private fun paymentMessage(status: String, fulfillmentStatus: String?, expiresAt: String?): String =
        when {
            fulfillmentStatus.equals("succeeded", ignoreCase = true) ->
                "\u652F\u4ED8\u6210\u529F\uFF0C\u4F1A\u5458\u5DF2\u751F\u6548"
            status.equals("SUCCESS", ignoreCase = true) ->
                "\u652F\u4ED8\u6210\u529F\uFF0C\u6B63\u5728\u5F00\u901A\u4F1A\u5458"
            // An order still reported as open gets the expired message once expiresAt has passed.
            status.equals("CLOSED", ignoreCase = true) || paymentExpired(expiresAt) ->
                "\u4E8C\u7EF4\u7801\u5DF2\u5931\u6548\uFF0C\u8BF7\u91CD\u65B0\u751F\u6210"
            status.uppercase() in setOf("REVOKED", "PAYERROR", "REFUND") ->
                "\u652F\u4ED8\u672A\u5B8C\u6210\uFF0C\u8BF7\u91CD\u65B0\u751F\u6210\u4E8C\u7EF4\u7801"
            else ->
                "\u8BF7\u4F7F\u7528\u5FAE\u4FE1\u626B\u7801\u652F\u4ED8\uFF0C\u652F\u4ED8\u5B8C\u6210\u540E\u4F1A\u5458\u4F1A\u81EA\u52A8\u751F\u6548"
        }

    // Returns true only for a parseable ISO offset timestamp that is earlier than the current
    // system time. Null or unparseable text counts as not expired, so polling goes on.
    private fun paymentExpired(expiresAt: String?): Boolean {
        if (expiresAt == null) return false
        return runCatching {
            // This uses Instant.now() rather than the injected clockMs. Tests that fake the clock
            // do not affect expiry.
            val expiresInstant = OffsetDateTime.parse(expiresAt).toInstant()
            expiresInstant.isBefore(Instant.now())
        }.getOrDefault(false)
    }

    // Any failure in the search, whatever its cause, yields an empty suggestion list instead of an
    // exception.
    suspend fun fuzzySearchSuggestions(query: String, type: String? = null): List<String> =
        runCatching { appBootstrap.fuzzySearch(query, type) }.getOrElse { emptyList() }

    // Thumbnails are requested only when the port is a preview port. Otherwise this behaves like
    // refreshCaptureWindows.
    suspend fun refreshCaptureWindowPreviews(current: WindowsDesktopUiState): WindowsDesktopUiState {
        val captureState = withContext(Dispatchers.IO) {
            loadCaptureWindows(
                preferredWindowId = current.selectedCaptureWindowId,
                includePreviews = true
            )
        }
        return applyCaptureWindowState(current, captureState)
    }

    // Fetches a thumbnail for the selected window only, and only when it is missing. Each early
    // return leaves the state untouched.
    suspend fun refreshSelectedCaptureWindowPreview(current: WindowsDesktopUiState): WindowsDesktopUiState {
        val selectedId = current.selectedCaptureWindowId ?: return current
        val selected = current.captureWindows.firstOrNull { it.id == selectedId } ?: return current
        // A window that already has a thumbnail is not fetched again.
        if (selected.thumbnailPng != null) return current

        // When the port cannot load previews, or returns null, the state is unchanged.
        val updatedOption = withContext(Dispatchers.IO) {
            (captureWindowListPort as? WindowsCaptureWindowPreviewListPort)
                ?.loadCaptureWindowPreview(selectedId)
        } ?: return current
        // Only the selected entry is replaced, and the rest of the list keeps its identity and
        // order.
        return current.copy(
            captureWindows = current.captureWindows.map { window ->
                if (window.id == selectedId) updatedOption.toUiState() else window
            }
        )
    }

    // Persists the resolved selection first, so a window that vanished also disappears from the
    // saved settings. The list, selection and error message are then replaced together.
    private fun applyCaptureWindowState(
        current: WindowsDesktopUiState,
        captureState: CaptureWindowState
    ): WindowsDesktopUiState {
        uiSettingsStore.save(
            current.aiRecordState.toSettings().copy(
                selectedCaptureWindowId = captureState.selectedId
            )
        )
        return current.copy(
            captureWindows = captureState.windows,
            selectedCaptureWindowId = captureState.selectedId,
            captureWindowMessage = captureState.errorMessage,
        )
    }

    /**
     * Checks start preconditions, then starts recognition. A blank attemptId is stored as null,
     * and every outcome overwrites startErrorCode.
     */
    suspend fun startRecording(
        current: WindowsDesktopUiState,
        attemptId: String = ""
    ): WindowsDesktopUiState {
        // All start preconditions are decided by the adapter from the state alone. The runtime is
        // not touched unless the result is READY.
        val result = startAdapter.evaluate(
            WindowsRecordingStartRequest(
                gamePlatform = current.aiRecordState.selectedGamePlatform,
                selectedPlayerCount = current.aiRecordState.selectedPlayerCount,
                selectedCaptureWindowId = current.selectedCaptureWindowId,
                isLoggedIn = current.profileState.isLoggedIn,
                membership = current.membershipState,
                configAvailable = current.configAvailable
            )
        )
        // An expired membership goes through openMembershipRenewal instead of the rejection copy
        // below, so startMessage and dialog come from that call's result.
        if (result == WindowsRecordingStartResult.MEMBERSHIP_EXPIRED) {
            return openMembershipRenewal(current).copy(
                startAttemptId = attemptId.ifBlank { null },
                startErrorCode = result.name,
                startErrorDetail = null
            )
        }
        // Each non-ready result is mapped to a dialog where one exists. Results without a dialog,
        // such as a missing capture window, only set the message and error code.
        if (result != WindowsRecordingStartResult.READY) {
            val dialog = when (result) {
                WindowsRecordingStartResult.NEED_LOGIN -> WindowsDesktopDialog.LOGIN
                WindowsRecordingStartResult.NEED_VIP -> WindowsDesktopDialog.NEED_VIP
                WindowsRecordingStartResult.NEED_SVIP -> WindowsDesktopDialog.NEED_SVIP
                WindowsRecordingStartResult.MEMBERSHIP_EXPIRED -> {
                    null
                }
                WindowsRecordingStartResult.MEMBERSHIP_UNVERIFIED -> {
                    WindowsDesktopDialog.MEMBERSHIP_UNVERIFIED
                }
                else -> null
            }
            // startRecording reports rejections only through the returned state; it throws no
            // exception for them. recordingState is left as it was.
            return current.copy(
                startMessage = result.message,
                startAttemptId = attemptId.ifBlank { null },
                startErrorCode = result.name,
                startErrorDetail = null,
                dialog = dialog
            )
        }
        // The raw attemptId, blank included, goes to the runtime. Only the stored startAttemptId
        // turns blank into null.
        val request = current.toLiveRecognitionStartRequest(attemptId)
        // The bundle is prepared before start on the IO dispatcher. An exception from either call
        // propagates out of startRecording unchanged.
        val runtimeResult = withContext(Dispatchers.IO) {
            prepareLuaBundle?.invoke(request)
            recognitionControl.start(request)
        }
        // Read after start returns, so the snapshot reflects the session that start just created
        // or failed to create.
        val runtimeSnapshot = recognitionControl.snapshot()
        return when (runtimeResult.code) {
            // RUNNING is set first, and then applyRuntimeSnapshot may override it from the
            // snapshot phase, for example to STARTING.
            WindowsLiveRecognitionStartCode.RUNNING -> applyRuntimeSnapshot(
                current.copy(
                    recordingState = WindowsRecordingState.RUNNING,
                    startMessage = "\u5df2\u5f00\u59cb\u76d1\u542c\u6240\u9009\u7a97\u53e3",
                    startAttemptId = attemptId.ifBlank { null },
                    startErrorCode = null,
                    startErrorDetail = null,
                    dialog = null
                ),
                runtimeSnapshot
            )
            // No snapshot is applied here, so frame counters and recognition fields keep their
            // existing values.
            WindowsLiveRecognitionStartCode.ALREADY_RUNNING -> current.copy(
                recordingState = WindowsRecordingState.RUNNING,
                startMessage = "\u8bb0\u724c\u5df2\u5728\u8fd0\u884c\u4e2d",
                startAttemptId = attemptId.ifBlank { null },
                startErrorCode = null,
                startErrorDetail = null
            )
            // The user message comes from the start result's code, while the detail text comes
            // from the snapshot's last error message.
            WindowsLiveRecognitionStartCode.FAILED -> current.copy(
                recordingState = WindowsRecordingState.FAILED,
                startMessage = runtimeMessage(runtimeResult.errorCode),
                startAttemptId = attemptId.ifBlank { null },
                startErrorCode = runtimeResult.errorCode?.name,
                startErrorDetail = runtimeSnapshot.lastErrorMessage
            )
        }
    }

    // The stop runs synchronously on the caller's thread. The STOPPING copy is only a base for the
    // result and is never returned on its own.
    fun stopRecording(current: WindowsDesktopUiState): WindowsDesktopUiState {
        val stoppingState = current.copy(recordingState = WindowsRecordingState.STOPPING)
        val result = recognitionControl
            .stop(WindowsLiveRecognitionStopRequest("user_requested"))
        return when (result.code) {
            WindowsLiveRecognitionStopCode.STOPPED -> applyRuntimeSnapshot(
                stoppingState.copy(
                    recordingState = WindowsRecordingState.IDLE,
                    startMessage = "\u8bb0\u724c\u5df2\u505c\u6b62"
                ),
                result.snapshot
            )
            // Nothing was running, so no snapshot is applied and the previous counters stay
            // visible.
            WindowsLiveRecognitionStopCode.NOT_RUNNING -> stoppingState.copy(
                recordingState = WindowsRecordingState.IDLE,
                startMessage = "\u8bb0\u724c\u5df2\u505c\u6b62"
            )
            // The result snapshot can override FAILED through its phase, and if its phase is
            // FAILED its error fields replace the message set here.
            WindowsLiveRecognitionStopCode.FAILED -> applyRuntimeSnapshot(
                stoppingState.copy(
                    recordingState = WindowsRecordingState.FAILED,
                    startMessage = runtimeMessage(result.errorCode)
                ),
                result.snapshot
            )
        }
    }

    // Pulls the latest runtime snapshot. A periodic caller keeps counters and errors current this
    // way.
    fun refreshLiveRecognitionSnapshot(current: WindowsDesktopUiState): WindowsDesktopUiState {
        val snapshot = recognitionControl.snapshot()
        return applyRuntimeSnapshot(current, snapshot)
    }

    fun resetGame(current: WindowsDesktopUiState): WindowsDesktopUiState {
        // A rejected reset returns the state unchanged, without reading a snapshot.
        val accepted = recognitionControl.resetGame()
        if (!accepted) return current
        return applyRuntimeSnapshot(current, recognitionControl.snapshot())
    }

    fun openLogin(current: WindowsDesktopUiState): WindowsDesktopUiState {
        // Replaces authState with a fresh WindowsAuthUiState, discarding any earlier login state.
        return current.copy(
            authState = WindowsAuthUiState(),
            dialog = WindowsDesktopDialog.LOGIN
        )
    }

    // Returns the preview used for offset tuning, or null when neither source has one for this
    // window.
    suspend fun loadCaptureOffsetPreview(windowId: String): WindowsCaptureWindowOption? {
        return withContext(Dispatchers.IO) {
            // Prefer the runtime's preview when it belongs to the requested window.
            val snapshotPreview = recognitionControl.captureOffsetPreview()
            // A runtime preview for a different window is ignored, and the list port is asked
            // instead.
            if (snapshotPreview?.id == windowId) {
                return@withContext snapshotPreview
            }
            (captureWindowListPort as? WindowsCaptureWindowPreviewListPort)
                ?.loadCaptureWindowPreview(windowId)
        }
    }

    // Forces a logout for an invalidated session and then chooses the dialog by anomaly kind.
    fun handleSessionAnomaly(
        current: WindowsDesktopUiState,
        event: WindowsSessionAnomalyEvent,
    ): WindowsDesktopUiState {
        // The coordinator reconciles using the event's userId. applyLogoutSnapshot then clears
        // auth, promotion and the customer service QR state.
        val loggedOutState = applyLogoutSnapshot(current, accountCoordinator().reconcileInvalidatedSession(event.userId))
        // This replaces the null dialog that applyLogoutSnapshot set. Every kind maps to a dialog,
        // so one is always shown.
        return loggedOutState.copy(
            dialog = when (event.kind) {
                WindowsSessionAnomalyKind.UNAUTHORIZED -> WindowsDesktopDialog.LOGIN
                WindowsSessionAnomalyKind.DEVICE_MISMATCH -> WindowsDesktopDialog.DEVICE_MISMATCH
            },
        )
    }

    // Acknowledging a device mismatch leads straight into a fresh login dialog.
    fun confirmDeviceMismatch(current: WindowsDesktopUiState): WindowsDesktopUiState =
        openLogin(current)

    fun dismissDialog(current: WindowsDesktopUiState): WindowsDesktopUiState =
        current.copy(dialog = null)

    // Each auth method builds a new WindowsAuthUiController through authController(). All auth
    // progress therefore lives in authState and not in the controller.
    fun updateAuthPhone(current: WindowsDesktopUiState, input: String): WindowsDesktopUiState =
        current.copy(authState = authController().updatePhone(current.authState, input))

    fun updateAuthAgreement(current: WindowsDesktopUiState, accepted: Boolean): WindowsDesktopUiState =
        current.copy(authState = authController().updateAgreement(current.authState, accepted))

    fun updateAuthCode(current: WindowsDesktopUiState, input: String): WindowsDesktopUiState =
        current.copy(authState = authController().updateCode(current.authState, input))

    fun tickAuth(current: WindowsDesktopUiState, nowMs: Long): WindowsDesktopUiState =
        current.copy(authState = authController().tick(current.authState, nowMs))

    fun backToAuthPhone(current: WindowsDesktopUiState): WindowsDesktopUiState =
        current.copy(authState = authController().backToPhone(current.authState))

    fun beginSendLoginCode(current: WindowsDesktopUiState, nowMs: Long): WindowsDesktopUiState =
        current.copy(authState = authController().beginSend(current.authState, nowMs))

    // The beginSend and completeSend split lets the UI show the sending state before the network
    // call finishes.
    suspend fun completeSendLoginCode(authState: WindowsAuthUiState, nowMs: Long): WindowsAuthUiState =
        authController().completeSend(authState, nowMs)

    suspend fun sendLoginCode(current: WindowsDesktopUiState, nowMs: Long): WindowsDesktopUiState {
        val sending = beginSendLoginCode(current, nowMs)
        // The network step runs only if beginSend moved the flow to SENDING_CODE. Validation
        // failures return the begin result as is.
        return if (sending.authState.flow == WindowsAccountFlowState.SENDING_CODE) {
            sending.copy(authState = completeSendLoginCode(sending.authState, nowMs))
        } else sending
    }

    suspend fun submitLogin(current: WindowsDesktopUiState): WindowsDesktopUiState {
        val authenticating = beginSubmitLogin(current)
        // The network step runs only if beginLogin reached AUTHENTICATING.
        if (authenticating.authState.flow != WindowsAccountFlowState.AUTHENTICATING) return authenticating
        return applyAuthUpdate(authenticating, completeSubmitLogin(authenticating.authState))
    }

    fun beginSubmitLogin(current: WindowsDesktopUiState): WindowsDesktopUiState =
        current.copy(authState = authController().beginLogin(current.authState))

    // Finishes a login started by beginSubmitLogin. The account snapshot comes from the operation
    // result that the auth port reports through the callback.
    suspend fun completeSubmitLogin(authState: WindowsAuthUiState): WindowsDesktopAuthUpdate {
        var operationResult: WindowsAccountOperationResult? = null
        // The callback fires while completeLogin runs and keeps the last result it receives.
        val nextUi = authController { operationResult = it }.completeLogin(authState)
        // The snapshot is kept only on a successful login. Any other flow yields null, so the
        // account state is not touched.
        val snapshot = operationResult?.snapshot.takeIf { nextUi.flow == WindowsAccountFlowState.LOGGED_IN }
        // The dialog closes only when login succeeded and a snapshot is present.
        return WindowsDesktopAuthUpdate(
            authState = nextUi,
            accountSnapshot = snapshot,
            closeDialog = nextUi.flow == WindowsAccountFlowState.LOGGED_IN && snapshot != null,
        )
    }

    fun applyAuthUpdate(current: WindowsDesktopUiState, update: WindowsDesktopAuthUpdate): WindowsDesktopUiState {
        // An update whose operationId differs from the current auth state is dropped whole, so a
        // late reply cannot overwrite a newer login attempt.
        if (current.authState.operationId != update.authState.operationId) return current
        // Account fields are applied before authState and dialog are overwritten.
        val accountState = update.accountSnapshot?.let { applyAccountSnapshot(current, it) } ?: current
        return accountState.copy(
            authState = update.authState,
            dialog = if (update.closeDialog) null else accountState.dialog,
        )
    }

    suspend fun refreshAccount(reason: WindowsMembershipRefreshReason): WindowsAccountSnapshot {
        // A network-recovery refresh first tells the diagnostic runtime. The account refresh then
        // runs for every reason.
        if (reason == WindowsMembershipRefreshReason.NETWORK_RECOVERY) {
            appBootstrap.diagnosticRuntime.onNetworkRecovered()
        }
        return accountCoordinator().refresh(reason)
    }

    suspend fun refreshMembership(
        current: WindowsDesktopUiState,
        reason: WindowsMembershipRefreshReason,
    ): WindowsDesktopUiState = applyAccountSnapshot(current, refreshAccount(reason))

    // Fetches the promotion-code status and rebuilds promotionState. Logged-out users get a
    // default state without any network call.
    suspend fun refreshPromotion(current: WindowsDesktopUiState, promptAfterLogin: Boolean = false): WindowsDesktopUiState {
        if (!current.profileState.isLoggedIn) {
            val reset = WindowsPromotionUiState()
            return current.copy(promotionState = reset)
        }

        val loading = current.copy(
            promotionState = current.promotionState.copy(
                isLoading = true,
                errorMessage = null
            )
        )

        // A thrown error returns early with isLoading false. A result that is not successful is
        // handled in the else branch below.
        val result = try {
            promotionGateway().checkStatus()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            return loading.copy(
                promotionState = loading.promotionState.copy(
                    isLoading = false,
                    errorMessage = "暂时无法获取邀请码状态，请稍后重试"
                )
            )
        }

        val status = result.data
        return if (result.isSuccess && status != null) {
            // The input dialog opens only for a bindable code and only when asked after login,
            // forced by the server, or already open. For example, a bindable code with isForce
            // false and no prompt request keeps it closed.
            val shouldPromptInput = status.status == WindowsPromotionCodeStatus.UNBOUND_BINDABLE &&
                (promptAfterLogin || status.isForce || current.promotionState.showInputDialog)
            // A fresh state: input, attempts and messages fall back to their defaults.
            val promotionState = WindowsPromotionUiState(
                status = status.status,
                promotionCode = status.promotionCode,
                deadline = status.deadline,
                isForce = status.isForce,
                showInputDialog = shouldPromptInput,
                showBoundDialog = status.status == WindowsPromotionCodeStatus.BOUND_SHOW &&
                    current.promotionState.showBoundDialog
            )
            // The freshly built state replaces the loading copy entirely, so isLoading and
            // errorMessage take their defaults.
            loading.copy(promotionState = promotionState)
        } else {
            // A blank server message is replaced by the fallback text.
            val message = result.message.ifBlank { "暂时无法获取邀请码状态，请稍后重试" }
            loading.copy(
                promotionState = loading.promotionState.copy(
                    isLoading = false,
                    errorMessage = message
                )
            )
        }
    }

    fun openPromotion(current: WindowsDesktopUiState): WindowsDesktopUiState {
        val promotionState = current.promotionState
        // Opens the dialog that matches the status. Other statuses leave the state unchanged.
        return when (promotionState.status) {
            WindowsPromotionCodeStatus.UNBOUND_BINDABLE -> current.copy(
                promotionState = promotionState.copy(errorMessage = null, showInputDialog = true, showBoundDialog = false)
            )

            WindowsPromotionCodeStatus.BOUND_SHOW -> current.copy(
                promotionState = promotionState.copy(errorMessage = null, showBoundDialog = true, showInputDialog = false)
            )

            else -> current
        }
    }

    // The input is reduced to digits and cut to four characters. For example, "12a345" becomes
    // "1234".
    fun updatePromotionCode(current: WindowsDesktopUiState, input: String): WindowsDesktopUiState {
        val promotionState = current.promotionState
        return current.copy(
            promotionState = promotionState.copy(
                input = input.filter(Char::isDigit).take(4),
                errorMessage = null
            )
        )
    }

    fun beginPromotionBind(current: WindowsDesktopUiState): WindowsDesktopUiState {
        val promotionState = current.promotionState
        // A second begin while a bind is submitting is ignored.
        if (promotionState.isSubmitting) return current
        // Only exactly four digits move to submitting. Shorter input only sets the prompt message.
        return if (promotionState.input.length != 4) {
            current.copy(
                promotionState = promotionState.copy(errorMessage = "请输入四位邀请码")
            )
        } else {
            current.copy(
                promotionState = promotionState.copy(errorMessage = null, isSubmitting = true)
            )
        }
    }

    suspend fun completePromotionBind(current: WindowsDesktopUiState): WindowsDesktopUiState {
        val promotionState = current.promotionState
        // Completion runs only after a successful beginPromotionBind with four digits. Otherwise
        // the state is returned unchanged.
        if (!promotionState.isSubmitting || promotionState.input.length != 4) return current
        val result = try {
            promotionGateway().bind(promotionState.input)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            return current.copy(
                promotionState = promotionState.copy(
                    isSubmitting = false,
                    errorMessage = "绑定暂时失败，请稍后重试"
                )
            )
        }
        // Success requires both a successful call and data.success true.
        return if (result.isSuccess && result.data?.success == true) {
            applyPromotionBindSuccess(current)
        } else {
            val attempts = result.data?.remainingAttempts
            // While attempts remain, the dialog stays open with a message built from the remaining
            // count.
            if (attempts != null && attempts > 0) {
                current.copy(
                    promotionState = promotionState.copy(
                        isSubmitting = false,
                        remainingAttempts = attempts,
                        errorMessage = WindowsUiText.promotionInvalidCode(attempts)
                    )
                )
            } else {
                // With no attempts left or none reported, the status is refreshed with the dialog
                // closed. If the refresh reports a bound status, the bind counts as a success.
                val refreshed = refreshPromotion(current.copy(promotionState = promotionState.copy(isSubmitting = false, showInputDialog = false)), promptAfterLogin = false)
                if (refreshed.promotionState.status == WindowsPromotionCodeStatus.BOUND_SHOW ||
                    refreshed.promotionState.status == WindowsPromotionCodeStatus.BOUND_HIDE
                ) {
                    applyPromotionBindSuccess(refreshed)
                } else {
                    refreshed.copy(
                        promotionState = refreshed.promotionState.copy(noticeMessage = "邀请码无效，当前账号已无法继续填写")
                    )
                }
            }
        }
    }

    // A forced or in-flight input dialog cannot be dismissed. Otherwise the input and error are
    // cleared.
    fun dismissPromotionInput(current: WindowsDesktopUiState): WindowsDesktopUiState {
        return if (current.promotionState.isForce || current.promotionState.isSubmitting) current
        else current.copy(promotionState = current.promotionState.copy(showInputDialog = false, input = "", errorMessage = null))
    }

    fun dismissPromotionBound(current: WindowsDesktopUiState): WindowsDesktopUiState =
        current.copy(promotionState = current.promotionState.copy(showBoundDialog = false))

    fun dismissPromotionNotice(current: WindowsDesktopUiState): WindowsDesktopUiState =
        current.copy(
            promotionState = current.promotionState.copy(noticeMessage = null),
        )

    // Logs out through the coordinator and applies the snapshot it returns.
    suspend fun logout(current: WindowsDesktopUiState): WindowsDesktopUiState =
        applyLogoutSnapshot(current, logoutAccount())

    // Applies a locally built logged-out snapshot without calling the coordinator, so the UI
    // updates at once.
    fun beginLogout(current: WindowsDesktopUiState): WindowsDesktopUiState =
        applyLogoutSnapshot(current, loggedOutSnapshot())

    suspend fun logoutAccount(): WindowsAccountSnapshot =
        accountCoordinator().logout()

    // All logout paths go through this, so auth, promotion, dialog and QR state are cleared the
    // same way every time.
    fun applyLogoutSnapshot(
        current: WindowsDesktopUiState,
        snapshot: WindowsAccountSnapshot,
    ): WindowsDesktopUiState =
        applyAccountSnapshot(current, snapshot).copy(
            authState = WindowsAuthUiState(),
            promotionState = WindowsPromotionUiState(),
            dialog = null,
            customerServiceQrUrl = null,
        )

    // An injected customerServiceAction takes priority over appBootstrap's customer service
    // handler.
    suspend fun contactService(current: WindowsDesktopUiState): WindowsDesktopUiState =
        when (val result = customerServiceAction?.invoke() ?: appBootstrap.customerServiceHandler.open()) {
            WindowsCustomerServiceResult.OpenedBrowser ->
                current.copy(dialog = null, customerServiceQrUrl = null)
            // When service is unavailable, only the start message is used to tell the user, and
            // any dialog is closed.
            WindowsCustomerServiceResult.Unavailable ->
                current.copy(
                    startMessage = "客服暂不可用，请稍后再试",
                    dialog = null,
                    customerServiceQrUrl = null,
                )
            is WindowsCustomerServiceResult.ShowQr ->
                current.copy(
                    dialog = WindowsDesktopDialog.CUSTOMER_SERVICE_QR,
                    customerServiceQrUrl = result.imageUrl,
                )
        }

    // Shutdown stops recognition and then diagnostics.
    fun shutdown() {
        // The finally block makes sure diagnostics stop and finalize even if stopping recognition
        // throws.
        try {
            recognitionControl.stop(WindowsLiveRecognitionStopRequest(reason = "app_exit"))
        } finally {
            appBootstrap.diagnosticRuntime.stop(reason = "app_exit")
            appBootstrap.diagnosticRuntime.awaitPendingFinalization()
        }
    }

    // Merges the result of syncOnStartup into a state that may have changed meanwhile. Only config
    // availability, presets, login and membership fields, profile, top bar and sync state are
    // taken from synced; everything else keeps current values.
    fun applyStartupSync(
        current: WindowsDesktopUiState,
        synced: WindowsDesktopUiState,
    ): WindowsDesktopUiState =
        current.copy(
            configAvailable = synced.configAvailable,
            aiRecordState =
                current.aiRecordState
                    .withGamePresets(synced.aiRecordState.gamePresets)
                    .copy(
                        isLoggedIn = synced.aiRecordState.isLoggedIn,
                        membershipLabel = synced.aiRecordState.membershipLabel,
                    ),
            profileState = synced.profileState,
            membershipState = synced.membershipState,
            topBarState = synced.topBarState,
            syncState = synced.syncState,
        )

    // Copies runtime counters and labels into the state. Error fields are replaced only when the
    // phase is FAILED.
    private fun applyRuntimeSnapshot(
        current: WindowsDesktopUiState,
        snapshot: WindowsLiveRecognitionSessionSnapshot,
    ): WindowsDesktopUiState {
        val nextRecordingState = when (snapshot.phase) {
            WindowsLiveRecognitionSessionPhase.IDLE -> WindowsRecordingState.IDLE
            WindowsLiveRecognitionSessionPhase.STARTING -> WindowsRecordingState.STARTING
            WindowsLiveRecognitionSessionPhase.RUNNING -> WindowsRecordingState.RUNNING
            WindowsLiveRecognitionSessionPhase.STOPPING -> WindowsRecordingState.STOPPING
            // STOPPED and IDLE both show as IDLE in the UI.
            WindowsLiveRecognitionSessionPhase.STOPPED -> WindowsRecordingState.IDLE
            WindowsLiveRecognitionSessionPhase.FAILED -> WindowsRecordingState.FAILED
        }
        return current.copy(
            recordingState = nextRecordingState,
            recordingStartedAtMs = snapshot.startedAtMs,
            processedFrameCount = snapshot.processedFrameCount,
            lastFrameAtMs = snapshot.lastFrameAtMs,
            lastRecognizedCount = snapshot.lastRecognizedCount,
            lastRecognizedLabels = snapshot.lastRecognizedLabels,
            lastDisplaySummary = snapshot.lastDisplaySummary,
            lastPostprocessError = snapshot.lastPostprocessError,
            startMessage = if (snapshot.phase == WindowsLiveRecognitionSessionPhase.FAILED) {
                // A failed snapshot with no error code gets the fallback message for a null code.
                runtimeMessage(snapshot.lastErrorCode)
            } else {
                current.startMessage
            },
            startErrorCode =
                if (snapshot.phase == WindowsLiveRecognitionSessionPhase.FAILED) {
                    snapshot.lastErrorCode?.name
                } else {
                    current.startErrorCode
                },
            startErrorDetail =
                if (snapshot.phase == WindowsLiveRecognitionSessionPhase.FAILED) {
                    snapshot.lastErrorMessage
                } else {
                    current.startErrorDetail
                },
        )
    }

    // Turns a bootstrap result into state, remembers its account coordinator, and sets
    // configAvailable and syncState.
    private fun mapBootstrapResult(
        current: WindowsDesktopUiState,
        result: WindowsHostBootstrapResult,
        syncState: WindowsStartupSyncState,
    ): WindowsDesktopUiState {
        // This takes effect for every later accountCoordinator() call unless an override was
        // given.
        environmentAccountCoordinator = result.environment.accountCoordinator
        val presets =
            result.gameConfig
                ?.gamePresetConfigs
                .orEmpty()
                .map { config ->
                    WindowsGamePresetOption(
                        platformKeywords = config.platformKeywords.orEmpty(),
                        modeKeywords = config.modeKeywords,
                        deckCount = config.deckCount,
                        playerCount = config.playerCount,
                        initialCardCounts = config.initialCardCounts.orEmpty(),
                    )
                }
        // When gameConfig is null the existing presets are kept. A config with no preset list
        // replaces them with an empty list.
        val withPresets =
            if (result.gameConfig != null) {
                current.copy(
                    aiRecordState = current.aiRecordState.withGamePresets(presets),
                )
            } else {
                current
            }
        // The account snapshot is applied after the presets, so the login and membership fields
        // come from this bootstrap.
        val withSnapshot = applyAccountSnapshot(withPresets, result.environment.accountSnapshot)
        // configAvailable is true only when the encrypted config code is exactly "refreshed". A
        // null status or any other code makes it false.
        return withSnapshot.copy(
            configAvailable = result.status.encryptedConfig?.code == "refreshed",
            syncState = syncState,
        )
    }

    // Each call makes a new auth controller. onResult receives every operation result that the
    // action port reports.
    internal fun authController(
        onResult: (WindowsAccountOperationResult) -> Unit = {},
    ): WindowsAuthUiController =
        WindowsAuthUiController(WindowsDesktopAuthActionPort(this, onResult))

    // The precedence is constructor override first, then the coordinator from the last bootstrap,
    // then appBootstrap's own coordinator.
    internal fun accountCoordinator(): WindowsAccountCoordinatorPort =
        accountCoordinatorOverride ?: environmentAccountCoordinator ?: appBootstrap.accountCoordinator

    private fun promotionGateway(): WindowsPromotionGateway =
        promotionGatewayOverride ?: appBootstrap.promotionGateway

    // Runs after a bind is confirmed: it clears the input, refreshes promotion status and the
    // account, and then sets the success notice.
    private suspend fun applyPromotionBindSuccess(current: WindowsDesktopUiState,): WindowsDesktopUiState {
        // Input and error are reset before refreshPromotion runs, and the account refresh then
        // runs on the refreshed promotion state.
        val afterBind = current.copy(
                promotionState = current.promotionState.copy(
                    input = "",
                    errorMessage = null,
                ),
        )
        // The account refresh below also runs when this promotion refresh fails.
        val afterRefresh = refreshPromotion(afterBind)
        // The FOREGROUND refresh reason is used to fetch the membership that the bind may have
        // changed.
        val afterAccount = applyAccountSnapshot(
            afterRefresh,
            refreshAccount(WindowsMembershipRefreshReason.FOREGROUND),
        )
        // The message is set after both refreshes, so it is always on the returned state whatever
        // they leave in noticeMessage.
        return afterAccount.copy(
                promotionState = afterAccount.promotionState.copy(
                    noticeMessage = "绑定成功，已领取 1 天 SVIP",
                ),
        )
    }

    // Derives the login, membership label, profile, top bar and membership state from one
    // snapshot. It is used by bootstrap, login, logout and refresh paths alike.
    fun applyAccountSnapshot(current: WindowsDesktopUiState, snapshot: WindowsAccountSnapshot,): WindowsDesktopUiState {
        val membershipLabel = if (snapshot.identity.isLoggedIn) {
            membershipLabel(snapshot.membership)
        } else {
            "无会员"
        }
        // Contact service is allowed only for logged-in users without an active membership. For
        // example, an expired VIP qualifies, while an active SVIP or a logged-out user does not.
        val canContactService = snapshot.identity.isLoggedIn &&
            (snapshot.membership is WindowsMembershipState.None ||
                snapshot.membership is WindowsMembershipState.Expired)
        // The profile is rebuilt from scratch, so no earlier profile field survives a snapshot.
        return current.copy(
            aiRecordState = current.aiRecordState.copy(
                isLoggedIn = snapshot.identity.isLoggedIn,
                membershipLabel = membershipLabel,
            ),
            profileState = WindowsProfileUiState(
                displayName = snapshot.identity.userId ?: "未登录",
                userId = snapshot.identity.userId,
                phoneMasked = snapshot.identity.phoneMasked,
                isLoggedIn = snapshot.identity.isLoggedIn,
                membershipLabel = membershipLabel,
                expireDateLabel = expiryLabel(snapshot.membership),
                membershipStatusLines = if (snapshot.identity.isLoggedIn) {
                    // Status lines are built only when logged in, but expireDateLabel above is
                    // computed either way.
                    membershipStatusLines(snapshot.membership)
                } else {
                    // A logged-out user gets no status lines, even though expireDateLabel may
                    // still come from the membership.
                    emptyList()
                },
                canContactService = canContactService,
            ),
            topBarState = WindowsTopBarState(membershipLabel = membershipLabel),
            membershipState = snapshot.membership,
        )
    }

    // The label text depends only on state and tier. Expired tiers get a suffix.
    private fun membershipLabel(membership: WindowsMembershipState): String = when (membership) {
            WindowsMembershipState.Unknown -> "会员状态待验证"
            WindowsMembershipState.None -> "无会员"
            is WindowsMembershipState.Active -> "${membership.tier.label()}"
            is WindowsMembershipState.Expired -> "${membership.tier.label()}已过期"
        }

    // Returns the expiry as a local date in the system time zone, or null when there is no expiry.
    private fun expiryLabel(membership: WindowsMembershipState): String? {
        val expireAtMs = when (membership) {
            is WindowsMembershipState.Active -> membership.expireAtMs
            is WindowsMembershipState.Expired -> membership.expireAtMs
            WindowsMembershipState.Unknown,
            WindowsMembershipState.None -> null
        }
        return expireAtMs?.let {
            Instant.ofEpochMilli(it)
                .atZone(ZoneId.systemDefault())
                .toLocalDate()
                .toString()
        }
    }

    private fun membershipStatusLines(membership: WindowsMembershipState): List<WindowsMembershipStatusLine> {
        // This uses the injected clock, unlike paymentExpired, so tests can fix "now" here.
        val now = clockMs()
        // Only Active and Expired carry per-tier expiry times.
        val vipExpire =
            when (membership) {
                is WindowsMembershipState.Active -> membership.vipExpireAtMs
                is WindowsMembershipState.Expired -> membership.vipExpireAtMs
                WindowsMembershipState.Unknown,
                WindowsMembershipState.None,
                -> null
            }
        val svipExpire =
            when (membership) {
                is WindowsMembershipState.Active -> membership.svipExpireAtMs
                is WindowsMembershipState.Expired -> membership.svipExpireAtMs
                WindowsMembershipState.Unknown,
                WindowsMembershipState.None,
                -> null
            }
        // Only expiry times still in the future count as valid.
        val validVip = vipExpire?.takeIf { it > now }
        val validSvip = svipExpire?.takeIf { it > now }
        // Example with now=1000, vip=2000 and svip=3000: two lines, SVIP first. With svip=500,
        // only the VIP line remains.
        if (validVip != null && validSvip != null) {
            return listOf(
                WindowsMembershipStatusLine("SVIP ${formatMembershipTime(validSvip)} 到期"),
                WindowsMembershipStatusLine("VIP ${formatMembershipTime(validVip)} 到期"),
            )
        }
        // When only one tier is still valid, its line omits the tier name.
        validSvip?.let {
            return listOf(WindowsMembershipStatusLine("${formatMembershipTime(it)} 到期"))
        }
        validVip?.let {
            return listOf(WindowsMembershipStatusLine("${formatMembershipTime(it)} 到期"))
        }
        // This point is reached only when neither tier has a future expiry.
        return when (membership) {
            is WindowsMembershipState.Expired -> {
                // Whole days are truncated. For example, 36 hours past expiry shows 1 day, and an
                // expiry still in the future clamps to 0 days.
                val days = Duration.ofMillis((now - membership.expireAtMs).coerceAtLeast(0L)).toDays()
                listOf(
                    WindowsMembershipStatusLine(
                        text = "${membership.tier.label()}已过期${days}天",
                        isExpired = true,
                    ),
                )
            }
            WindowsMembershipState.Unknown ->
                listOf(WindowsMembershipStatusLine("会员状态待验证"))
            WindowsMembershipState.None ->
                listOf(WindowsMembershipStatusLine("未开通"))
            is WindowsMembershipState.Active -> {
                // An Active state without tier times falls back to its overall expiry, or to no
                // lines at all.
                membership.expireAtMs?.let { expire ->
                    listOf(WindowsMembershipStatusLine("${formatMembershipTime(expire)} 到期"))
                } ?: emptyList()
            }
        }
    }

    // Uses the yyyy-MM-dd HH:mm pattern in the system time zone.
    private fun formatMembershipTime(epochMs: Long): String =
        MEMBERSHIP_TIME_FORMATTER.format(
            Instant.ofEpochMilli(epochMs).atZone(ZoneId.systemDefault()),
        )

    private fun WindowsMembershipTier.label(): String =
        when (this) {
            WindowsMembershipTier.VIP -> "VIP"
            WindowsMembershipTier.SVIP -> "SVIP"
        }

    // Identity is cleared and membership is set to Unknown, for beginLogout's immediate UI update.
    private fun loggedOutSnapshot(): WindowsAccountSnapshot =
        WindowsAccountSnapshot(
            identity = WindowsAccountIdentity(
                userId = null,
                phoneMasked = null,
                isLoggedIn = false,
            ),
            membership = WindowsMembershipState.Unknown,
            membershipSyncState = WindowsMembershipSyncState.IDLE,
        )

    // Lists windows, falls back to an empty list with a message on a RuntimeException, and keeps
    // the preferred id only if it is still listed.
    private fun loadCaptureWindows(preferredWindowId: String?, includePreviews: Boolean): CaptureWindowState {
        var errorMessage: String? = null
        val windows = try {
            // Previews are requested only when asked for and the port supports them.
            val options =
                if (includePreviews && captureWindowListPort is WindowsCaptureWindowPreviewListPort) {
                    captureWindowListPort.listCaptureWindowsWithPreviews()
                } else {
                    captureWindowListPort.listCaptureWindows()
                }
            options.map { it.toUiState() }
        } catch (error: RuntimeException) {
            // Only RuntimeException is caught here. Other Throwables propagate to the caller.
            errorMessage = captureWindowErrorMessage(error)
            emptyList()
        }
        // Keep the preferred window only if it is still in the list.
        val resolvedPreferredWindowId = preferredWindowId
            ?.takeIf { preferred -> windows.any { window -> window.id == preferred } }
        return CaptureWindowState(
            windows,
            resolvedPreferredWindowId,
            errorMessage,
        )
    }

    // Copies the option into UI form. The thumbnail bytes and bounds are null when the option has
    // none.
    private fun WindowsCaptureWindowOption.toUiState(): WindowsCaptureWindowUiState {
        return WindowsCaptureWindowUiState(
            id = id,
            displayName = displayName,
            title = title,
            processName = processName,
            thumbnailPng = thumbnail?.pngBytes,
            bounds = bounds?.let { bounds ->
                WindowsCaptureWindowBoundsUiState(
                    left = bounds.left,
                    top = bounds.top,
                    width = bounds.width,
                    height = bounds.height,
                )
            },
        )
    }

    // The default empty attemptId is what preloadRecognitionStrategy uses. startRecording passes
    // its own.
    private fun WindowsDesktopUiState.toLiveRecognitionStartRequest(attemptId: String = ""): WindowsLiveRecognitionStartRequest {
        return WindowsLiveRecognitionStartRequest(
            captureWindowId = selectedCaptureWindowId,
            attemptId = attemptId,
            gameName = aiRecordState.selectedGamePlatform,
            gameMode = aiRecordState.effectiveGameMode,
            playerCount = aiRecordState.selectedPlayerCount,
            deckCount = aiRecordState.selectedDeckCount,
            playMode = aiRecordState.selectedPlayMode,
            subMode = aiRecordState.selectedSubMode,
            customModeName = aiRecordState.customModeName,
            cardConfig = aiRecordState.cardConfigJson,
            captureOffsets = aiRecordState.pokerOverlayPreferences.effectiveCaptureOffsets,
        )
    }

    private companion object {
        private val MEMBERSHIP_TIME_FORMATTER: DateTimeFormatter =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
    }
    // Holds one listing result so that applyCaptureWindowState can persist and apply it together.
    private data class CaptureWindowState(
        val windows: List<WindowsCaptureWindowUiState>,
        val selectedId: String?,
        val errorMessage: String?,
    )

    // Maps a live recognition error code to the message shown to the user.
    private fun runtimeMessage(errorCode: WindowsLiveRecognitionErrorCode?): String =
        when (errorCode) {
            WindowsLiveRecognitionErrorCode.UNSUPPORTED_OS -> "当前系统版本过低，请升级至 Windows 7 SP1 64 位或更高版本"
            WindowsLiveRecognitionErrorCode.OS_VERSION_UNAVAILABLE,
            WindowsLiveRecognitionErrorCode.CAPTURE_BACKEND_UNAVAILABLE,
            WindowsLiveRecognitionErrorCode.WINDOW_ENUMERATION_FAILED,
            WindowsLiveRecognitionErrorCode.WGC_UNSUPPORTED -> "当前 Windows 版本暂不支持窗口捕获"
            WindowsLiveRecognitionErrorCode.ALREADY_RUNNING -> "记牌已在运行中"
            WindowsLiveRecognitionErrorCode.WINDOW_NOT_SELECTED -> "请选择要记牌的游戏窗口"
            WindowsLiveRecognitionErrorCode.WINDOW_NOT_FOUND -> "所选窗口已关闭，请重新选择"
            WindowsLiveRecognitionErrorCode.WINDOW_NOT_CAPTURABLE -> "该窗口暂不支持捕获，请尝试重新打开游戏窗口"
            WindowsLiveRecognitionErrorCode.WINDOW_OCCLUDED -> "游戏窗口被其他窗口遮挡，请保持游戏完整可见"
            WindowsLiveRecognitionErrorCode.WINDOW_MINIMIZED -> "游戏窗口仍处于最小化状态，请恢复游戏窗口后重试"
            WindowsLiveRecognitionErrorCode.NATIVE_LIBRARY_MISSING -> "记牌组件缺失，请重新安装客户端"
            WindowsLiveRecognitionErrorCode.CAPTURE_START_FAILED,
            WindowsLiveRecognitionErrorCode.NOT_RUNNING -> "无法读取所选游戏窗口，请重新选择窗口后再试"
            WindowsLiveRecognitionErrorCode.FRAME_TIMEOUT -> "暂时没有读取到游戏画面，请确认窗口未最小化"
            WindowsLiveRecognitionErrorCode.MODEL_LOAD_FAILED -> "识别模型加载失败，请重新安装客户端"
            WindowsLiveRecognitionErrorCode.PIPELINE_FAILED,
            WindowsLiveRecognitionErrorCode.STOP_FAILED -> "识别运行异常，请稍后重试"
            /**
             * A missing code falls back to the same message as CAPTURE_START_FAILED and
             * NOT_RUNNING.
             */
            null -> "无法读取所选游戏窗口，请重新选择窗口后再试"
        }

    // Prepares the Lua bundle and discards the result.
    private suspend fun WindowsAppBootstrap.awaitLuaBundle(request: WindowsLiveRecognitionStartRequest) {
        // This runs on every start in the default setup and is used by the default starter's
        // prepareLuaBundle.
        prepareLuaBundleIfNeeded(request)
    }

    // Exceptions other than WindowsCaptureWindowListException, and codes without their own branch,
    // get the generic capture message.
    private fun captureWindowErrorMessage(error: RuntimeException): String =
        when ((error as? WindowsCaptureWindowListException)?.code) {
            WindowsCaptureWindowListErrorCode.UNSUPPORTED_OS -> "当前系统版本过低，请升级至 Windows 7 SP1 64 位或更高版本"
            WindowsCaptureWindowListErrorCode.OS_VERSION_UNAVAILABLE -> "无法识别当前 Windows 版本，请检查系统组件后重试"
            else -> "当前系统无法使用窗口捕获，请检查系统组件后重试"
        }
}
