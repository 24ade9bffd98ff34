/*
 * Runs a phone-number and verification-code sign-in screen as pure state transitions: each method
 * takes a WindowsAuthUiState and returns a new copy, and only the suspending steps call the
 * injected action port. Sending and logging in are each split into two steps. A synchronous begin
 * step validates, moves the flow into a busy state and increments operationId. A suspending
 * complete step then does nothing unless the flow is still in that matching busy state. The resend
 * cooldown is stored as an absolute deadline, and tick derives the displayed seconds from it.
 */
package com.velvitix.windows.app.ui.controller

import com.velvitix.windows.app.account.WindowsAccountErrorKind
import com.velvitix.windows.app.account.WindowsAccountFlowState
import java.util.concurrent.CancellationException

class WindowsAuthUiController(
    private val accountActions: WindowsAccountActionPort
) {
    fun updatePhone(state: WindowsAuthUiState, input: String): WindowsAuthUiState {
        // Non-digits are dropped first, so "+86 138-0013-8000" becomes the 13-digit
        // "8613800138000" and loses its prefix, leaving "13800138000". The 13-digit threshold
        // keeps an 11-digit number that merely begins with 86. take(11) truncates anything longer.
        val normalized = input
            .filter { it.isDigit() }
            .let { digits ->
                // Strip a leading "86" country code from full-length input
                if (digits.length >= 13 && digits.startsWith("86")) {
                    digits.drop(2)
                } else {
                    digits
                }
            }
            .take(11)
        // Every edit clears errorMessage, so a stale validation message disappears as soon as the
        // user types.
        return state.copy(phone = normalized, errorMessage = null)
    }

    fun updateAgreement(state: WindowsAuthUiState, accepted: Boolean): WindowsAuthUiState {
        return state.copy(agreementAccepted = accepted, errorMessage = null)
    }

    fun updateCode(state: WindowsAuthUiState, input: String): WindowsAuthUiState {
        // Keeps at most four digits, matching the exact-length check in canSubmit and beginLogin.
        val normalized = input.filter { it.isDigit() }.take(4)
        return state.copy(code = normalized, errorMessage = null)
    }

    /**
     * Mirrors beginSend's checks so a button can be enabled ahead of time; a null deadline means
     * no cooldown has started.
     */
    fun canSend(state: WindowsAuthUiState, nowMs: Long): Boolean {
        return !isBusy(state) &&
            PHONE_PATTERN.matches(state.phone) &&
            state.agreementAccepted &&
            (state.resendAvailableAtMs == null || nowMs >= state.resendAvailableAtMs)
    }

    /**
     * The checks run in order: busy, phone, agreement, then cooldown. Only the busy case returns
     * without a message. On success, operationId is incremented, so each attempt carries a
     * distinct value.
     */
    fun beginSend(state: WindowsAuthUiState, nowMs: Long): WindowsAuthUiState {
        if (isBusy(state)) {
            return state
        }
        if (!PHONE_PATTERN.matches(state.phone)) {
            return state.copy(errorMessage = "请输入正确的手机号")
        }
        if (!state.agreementAccepted) {
            return state.copy(errorMessage = "请先阅读并同意用户协议和隐私政策")
        }
        if (state.resendAvailableAtMs != null && nowMs < state.resendAvailableAtMs) {
            return state.copy(errorMessage = "请稍后再试")
        }
        return state.copy(
            flow = WindowsAccountFlowState.SENDING_CODE,
            errorMessage = null,
            operationId = state.operationId + 1L
        )
    }

    /**
     * Calls made out of order, or repeated after completion, fall through here unchanged because
     * the flow is no longer SENDING_CODE.
     */
    suspend fun completeSend(state: WindowsAuthUiState, nowMs: Long): WindowsAuthUiState {
        if (state.flow != WindowsAccountFlowState.SENDING_CODE) {
            return state
        }
        val result = try {
            accountActions.execute(WindowsAccountAction.SendCode(state.phone))
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Throwable) {
            // A failure returns to LOGGED_OUT if no code has been typed yet, and otherwise stays
            // on CODE_SENT. The cooldown deadline is left untouched.
            return state.copy(
                flow = if (state.code.isBlank()) WindowsAccountFlowState.LOGGED_OUT else WindowsAccountFlowState.CODE_SENT,
                errorMessage = "发送失败，请重试"
            )
        }
        return if (result.isSuccess) {
            onCodeSent(state, nowMs)
        } else {
            state.copy(
                flow = if (state.code.isBlank()) WindowsAccountFlowState.LOGGED_OUT else WindowsAccountFlowState.CODE_SENT,
                errorMessage = result.error.toMessage()
            )
        }
    }

    /**
     * Sets the deadline 60 000 ms past nowMs and shows 60 seconds at once, before the first tick.
     */
    fun onCodeSent(state: WindowsAuthUiState, nowMs: Long): WindowsAuthUiState {
        return state.copy(
            flow = WindowsAccountFlowState.CODE_SENT,
            resendAvailableAtMs = nowMs + RESEND_COOLDOWN_MS,
            resendSeconds = RESEND_COOLDOWN_SECONDS,
            errorMessage = null
        )
    }

    fun canResend(state: WindowsAuthUiState, nowMs: Long): Boolean {
        return state.flow == WindowsAccountFlowState.CODE_SENT &&
            !isBusy(state) &&
            state.resendAvailableAtMs != null &&
            nowMs >= state.resendAvailableAtMs
    }

    /**
     * A missing deadline resets the countdown to zero.
     */
    fun tick(state: WindowsAuthUiState, nowMs: Long): WindowsAuthUiState {
        val availableAt = state.resendAvailableAtMs ?: return state.copy(resendSeconds = 0)
        val remainingMs = (availableAt - nowMs).coerceAtLeast(0L)
        // Rounds up, so 1 ms left shows 1 and 59 001 ms shows 60. At or past the deadline, the
        // value is 0.
        val remainingSeconds = ((remainingMs + 999L) / 1000L).toInt()
        return state.copy(resendSeconds = remainingSeconds)
    }

    fun canSubmit(state: WindowsAuthUiState): Boolean {
        return !isBusy(state) && state.code.length == 4
    }

    fun beginLogin(state: WindowsAuthUiState): WindowsAuthUiState {
        if (isBusy(state)) {
            return state
        }
        if (state.code.length != 4) {
            return state.copy(errorMessage = "请输入四位验证码")
        }
        return state.copy(
            flow = WindowsAccountFlowState.AUTHENTICATING,
            errorMessage = null,
            operationId = state.operationId + 1L
        )
    }

    /**
     * Guarded like completeSend. Every failure path lands on CODE_SENT with phone and code kept,
     * so the user can retry.
     */
    suspend fun completeLogin(state: WindowsAuthUiState): WindowsAuthUiState {
        if (state.flow != WindowsAccountFlowState.AUTHENTICATING) {
            return state
        }
        val result = try {
            accountActions.execute(WindowsAccountAction.Login(state.phone, state.code))
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Throwable) {
            return state.copy(
                flow = WindowsAccountFlowState.CODE_SENT,
                errorMessage = "登录暂时失败，请重试"
            )
        }
        return if (result.isSuccess) {
            state.copy(flow = WindowsAccountFlowState.LOGGED_IN, errorMessage = null)
        } else {
            state.copy(
                flow = WindowsAccountFlowState.CODE_SENT,
                errorMessage = result.error.toMessage()
            )
        }
    }

    /**
     * Clearing the deadline lets canSend pass its cooldown check immediately after returning to
     * phone entry.
     */
    fun backToPhone(state: WindowsAuthUiState): WindowsAuthUiState {
        if (isBusy(state)) {
            return state
        }
        return state.copy(
            flow = WindowsAccountFlowState.LOGGED_OUT,
            code = "",
            resendAvailableAtMs = null,
            resendSeconds = 0,
            errorMessage = null
        )
    }

    private fun isBusy(state: WindowsAuthUiState): Boolean {
        return state.flow == WindowsAccountFlowState.SENDING_CODE ||
            state.flow == WindowsAccountFlowState.AUTHENTICATING
    }

    /**
     * A null kind, which occurs when the result carries no error, shares the generic message with
     * UNKNOWN.
     */
    private fun WindowsAccountErrorKind?.toMessage(): String {
        return when (this) {
            WindowsAccountErrorKind.INVALID_PHONE -> "请输入正确的手机号"
            WindowsAccountErrorKind.AGREEMENT_REQUIRED -> "请先阅读并同意用户协议和隐私政策"
            WindowsAccountErrorKind.SEND_TOO_FREQUENT -> "发送过于频繁，请稍后再试"
            WindowsAccountErrorKind.INVALID_CODE -> "验证码错误，请重新输入"
            WindowsAccountErrorKind.EXPIRED_CODE -> "验证码已过期，请重新发送"
            WindowsAccountErrorKind.NETWORK_UNAVAILABLE -> "网络不可用，请检查网络后重试"
            WindowsAccountErrorKind.PROTOCOL_ERROR -> "服务响应异常，请重试"
            WindowsAccountErrorKind.BUSINESS_REJECTED -> "请求未完成，请重试"
            WindowsAccountErrorKind.UNAUTHORIZED -> "登录状态已失效，请重新登录"
            WindowsAccountErrorKind.UNKNOWN, null -> "操作失败，请稍后再试"
        }
    }

    private companion object {
        const val RESEND_COOLDOWN_SECONDS: Int = 60
        const val RESEND_COOLDOWN_MS: Long = RESEND_COOLDOWN_SECONDS * 1000L

        /**
         * Accepts exactly eleven digits: a leading 1, then 3–9, then nine more digits, anchored at
         * both ends.
         */
        val PHONE_PATTERN = Regex("^1[3-9]\\d{9}$")
    }
}
