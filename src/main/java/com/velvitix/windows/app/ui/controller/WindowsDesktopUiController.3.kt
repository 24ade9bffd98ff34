package com.velvitix.windows.app.ui.controller

import com.velvitix.windows.app.bootstrap.WindowsAppBootstrap
import com.velvitix.windows.app.runtime.WindowsLiveRecognitionStartRequest
import com.velvitix.windows.app.ui.settings.WindowsUiSettingsStore
import com.velvitix.windows.app.ui.state.WindowsAiRecordUiState
import com.velvitix.windows.app.ui.state.WindowsDesktopUiState
import com.velvitix.windows.app.ui.state.WindowsMembershipPaymentUiState
import java.time.Instant
import java.time.OffsetDateTime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Membership payment refresh and status, the settings and capture window updates, recognition
// strategy preloading, and fuzzy search suggestions. Members declared elsewhere in this class:
//   private val recognitionControl: WindowsLiveRecognitionControlPort
//   private fun applyCaptureWindowState(current: WindowsDesktopUiState, captureState: CaptureWindowState): WindowsDesktopUiState
//   private fun loadCaptureWindows(preferredWindowId: String?, includePreviews: Boolean): CaptureWindowState
//   private class CaptureWindowState
class WindowsDesktopUiController(
    private val uiSettingsStore: WindowsUiSettingsStore,
    private val appBootstrap: WindowsAppBootstrap,
    private val prepareLuaBundle: (suspend (WindowsLiveRecognitionStartRequest) -> Unit)? = null,
    private val membershipPaymentPort: WindowsMembershipPaymentPort,
) {
    fun updateConfiguration(
        current: WindowsDesktopUiState,
        transform: (WindowsAiRecordUiState) -> WindowsAiRecordUiState,
    ): WindowsDesktopUiState {
        val nextAiRecordState = transform(current.aiRecordState)
        // Offsets go to live recognition only when they actually change.
        if (
            nextAiRecordState.pokerOverlayPreferences.effectiveCaptureOffsets !=
            current.aiRecordState.pokerOverlayPreferences.effectiveCaptureOffsets
        ) {
            recognitionControl.updateCaptureOffsets(
                nextAiRecordState.pokerOverlayPreferences.effectiveCaptureOffsets
            )
        }
        // The window selection lives on the desktop state, not the record state, so it is copied
        // into the saved settings.
        uiSettingsStore.save(
            nextAiRecordState.toSettings().copy(
                selectedCaptureWindowId = current.selectedCaptureWindowId,
            )
        )
        // Values derived from the previous setup are cleared.
        return current.copy(
            aiRecordState = nextAiRecordState,
            capturePreview = null,
            capturePreviewError = null,
            recognitionSnapshot = null,
            recognitionError = null,
        )
    }

    fun selectCaptureWindow(
        current: WindowsDesktopUiState,
        windowId: String?,
    ): WindowsDesktopUiState {
        uiSettingsStore.save(
            current.aiRecordState.toSettings().copy(
                selectedCaptureWindowId = windowId,
            )
        )
        // Values derived from the previous window are cleared.
        return current.copy(
            selectedCaptureWindowId = windowId,
            capturePreview = null,
            capturePreviewError = null,
            recognitionSnapshot = null,
            recognitionError = null,
        )
    }

    suspend fun preloadRecognitionStrategy(current: WindowsDesktopUiState) {
        // Without a loader, preloading does nothing.
        val loader = prepareLuaBundle ?: return
        withContext(Dispatchers.IO) {
            loader(
                WindowsLiveRecognitionStartRequest(
                    configuration = current.aiRecordState.configuration,
                    processId = 0,
                )
            )
        }
    }

    suspend fun refreshCaptureWindows(current: WindowsDesktopUiState): WindowsDesktopUiState {
        val captureState = withContext(Dispatchers.IO) {
            // Previews are not captured on this refresh.
            loadCaptureWindows(current.selectedCaptureWindowId, false)
        }
        return applyCaptureWindowState(current, captureState)
    }

    suspend fun refreshMembershipPayment(current: WindowsDesktopUiState): WindowsDesktopUiState {
        val paymentState = current.membershipPaymentState
        // Without an order number there is nothing to query, so the state comes back unchanged and
        // no request is made.
        val outTradeNo = paymentState.outTradeNo ?: return current
        return try {
            val status = membershipPaymentPort.getQrPayment(outTradeNo)
            val updatedPaymentState = paymentState.copy(
                status = status.status,
                fulfillmentStatus = status.fulfillmentStatus,
                expiresAt = status.expiresAt,
                paymentMessage = paymentMessage(
                    status = status.status,
                    fulfillmentStatus = status.fulfillmentStatus,
                    expiresAt = status.expiresAt,
                ),
            )
            current.copy(membershipPaymentState = updatedPaymentState)
        } catch (error: Throwable) {
            // Coroutine cancellation must keep propagating, so it is rethrown rather than turned
            // into a payment message.
            if (error is CancellationException) {
                throw error
            }
            // On failure the last known status, fulfillment and expiry are kept and only the
            // message changes. The fixed text is used when the error has no message.
            current.copy(
                membershipPaymentState = paymentState.copy(
                    paymentMessage =
                        error.message ?: "\u652F\u4ED8\u670D\u52A1\u6682\u4E0D\u53EF\u7528\uFF0C\u8BF7\u7A0D\u540E\u91CD\u8BD5",
                ),
            )
        }
    }

    fun shouldPollMembershipPayment(
        state: WindowsMembershipPaymentUiState,
    ): Boolean {
        if (state.outTradeNo == null) return false
        if (state.fulfillmentStatus.equals("succeeded", ignoreCase = true)) return false
        if (paymentExpired(state.expiresAt)) return false
        // A null status is not in the set, so polling continues until the server reports one. The
        // check ignores case, so "closed" also stops polling.
        return state.status?.uppercase() !in setOf("CLOSED", "REVOKED", "PAYERROR", "REFUND")
    }

    /**
     * Order matters. A fulfilled membership wins over every status, and SUCCESS wins over expiry.
     * For example, status "SUCCESS" with a past expiresAt still gets the second message.
     */
    private fun paymentMessage(status: String, fulfillmentStatus: String?, expiresAt: String?): String =
        when {
            fulfillmentStatus.equals("succeeded", ignoreCase = true) ->
                "\u652F\u4ED8\u6210\u529F\uFF0C\u4F1A\u5458\u5DF2\u751F\u6548"
            status.equals("SUCCESS", ignoreCase = true) ->
                "\u652F\u4ED8\u6210\u529F\uFF0C\u6B63\u5728\u5F00\u901A\u4F1A\u5458"
            status.equals("CLOSED", ignoreCase = true) || paymentExpired(expiresAt) ->
                "\u4E8C\u7EF4\u7801\u5DF2\u5931\u6548\uFF0C\u8BF7\u91CD\u65B0\u751F\u6210"
            status.uppercase() in setOf("REVOKED", "PAYERROR", "REFUND") ->
                "\u652F\u4ED8\u672A\u5B8C\u6210\uFF0C\u8BF7\u91CD\u65B0\u751F\u6210\u4E8C\u7EF4\u7801"
            else ->
                "\u8BF7\u4F7F\u7528\u5FAE\u4FE1\u626B\u7801\u652F\u4ED8\uFF0C\u652F\u4ED8\u5B8C\u6210\u540E\u4F1A\u5458\u4F1A\u81EA\u52A8\u751F\u6548"
        }

    private fun paymentExpired(expiresAt: String?): Boolean {
        if (expiresAt == null) return false
        // An expiry string that does not parse as an ISO offset date-time counts as not expired,
        // so polling carries on.
        return runCatching {
            val expiresInstant = OffsetDateTime.parse(expiresAt).toInstant()
            expiresInstant.isBefore(Instant.now())
        }.getOrDefault(false)
    }

    /**
     * Any failure from the search yields no suggestions instead of an error.
     */
    suspend fun fuzzySearchSuggestions(query: String, type: String? = null): List<String> =
        runCatching { appBootstrap.fuzzySearch(query, type) }.getOrElse { emptyList() }

}
