package com.velvitix.windows.app.ui.controller

import androidx.compose.runtime.internal.StabilityInferred
import com.velvitix.windows.app.promotion.WindowsPromotionCodeStatus
import com.velvitix.windows.app.ui.state.WindowsDesktopUiState
import com.velvitix.windows.app.ui.state.WindowsPromotionUiState
import com.velvitix.windows.app.ui.state.WindowsUiText
import java.util.concurrent.CancellationException

// Excerpt of the controller class: this part holds the promotion-code flow
// (refreshing, opening, editing, binding and dismissing the promotion state).
// Members used here and declared in other parts:
//   private fun promotionGateway(): WindowsPromotionGateway
//   private suspend fun applyPromotionBindSuccess(current: WindowsDesktopUiState): WindowsDesktopUiState
@StabilityInferred(parameters = 0)
class WindowsDesktopUiController {

    suspend fun refreshPromotion(current: WindowsDesktopUiState, promptAfterLogin: Boolean = false): WindowsDesktopUiState {
        // Logged-out users get default promotion state and no gateway call.
        if (!current.profileState.isLoggedIn) {
            val reset = WindowsPromotionUiState()
            return current.copy(promotionState = reset)
        }

        val loading = current.copy(
            promotionState = current.promotionState.copy(
                isLoading = true,
                error = null
            )
        )

        val result = try {
            promotionGateway().checkStatus()
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of showing it as a fetch
            // error.
            throw error
        } catch (error: Throwable) {
            return loading.copy(
                promotionState = loading.promotionState.copy(
                    isLoading = false,
                    error = "暂时无法获取邀请码状态，请稍后重试"
                )
            )
        }

        val status = result.data
        return if (result.isSuccess && status != null) {
            // A bindable code opens the prompt right after login, when forced, or when the dialog
            // was already open, so a refresh keeps an open dialog open.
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
            loading.copy(promotionState = promotionState)
        } else {
            // A blank server message falls back to the generic one.
            val message = result.message.ifBlank { "暂时无法获取邀请码状态，请稍后重试" }
            loading.copy(
                promotionState = loading.promotionState.copy(
                    isLoading = false,
                    error = message
                )
            )
        }
    }

    fun openPromotion(current: WindowsDesktopUiState): WindowsDesktopUiState {
        val promotionState = current.promotionState
        // Other statuses open nothing.
        return when (promotionState.status) {
            WindowsPromotionCodeStatus.UNBOUND_BINDABLE -> current.copy(
                promotionState = promotionState.copy(error = null, showInputDialog = true, showBoundDialog = false)
            )

            WindowsPromotionCodeStatus.BOUND_SHOW -> current.copy(
                promotionState = promotionState.copy(error = null, showBoundDialog = true, showInputDialog = false)
            )

            else -> current
        }
    }

    /**
     * Keeps only digits, at most four: "a1b2c345" becomes "1234".
     */
    fun updatePromotionCode(current: WindowsDesktopUiState, input: String): WindowsDesktopUiState {
        val promotionState = current.promotionState
        return current.copy(
            promotionState = promotionState.copy(
                input = input.filter(Char::isDigit).take(4),
                error = null
            )
        )
    }

    fun beginPromotionBind(current: WindowsDesktopUiState): WindowsDesktopUiState {
        val promotionState = current.promotionState
        // Ignored while a bind is in flight, so only one request runs at a time.
        if (promotionState.isSubmitting) return current
        return if (promotionState.input.length != 4) {
            current.copy(
                promotionState = promotionState.copy(error = "请输入四位邀请码")
            )
        } else {
            current.copy(
                promotionState = promotionState.copy(error = null, isSubmitting = true)
            )
        }
    }

    suspend fun completePromotionBind(current: WindowsDesktopUiState): WindowsDesktopUiState {
        val promotionState = current.promotionState
        // Acts only after beginPromotionBind has set isSubmitting with a four-digit input, so a
        // repeated or stale call returns the state unchanged.
        if (!promotionState.isSubmitting || promotionState.input.length != 4) return current
        val result = try {
            promotionGateway().bind(promotionState.input)
        } catch (error: CancellationException) {
            // Rethrown so cancellation is never turned into a bind error.
            throw error
        } catch (error: Throwable) {
            return current.copy(
                promotionState = promotionState.copy(
                    isSubmitting = false,
                    error = "绑定暂时失败，请稍后重试"
                )
            )
        }
        // Success needs both the result flag and data.success; missing data counts as a failure.
        return if (result.isSuccess && result.data?.success == true) {
            applyPromotionBindSuccess(current)
        } else {
            val attempts = result.data?.remainingAttempts
            // A positive count keeps the dialog open and shows how many tries remain.
            if (attempts != null && attempts > 0) {
                current.copy(
                    promotionState = promotionState.copy(
                        isSubmitting = false,
                        remainingAttempts = attempts,
                        error = WindowsUiText.promotionInvalidCode(attempts)
                    )
                )
            } else {
                // No attempts left, or no count given: close the dialog and re-check status. If
                // the server now reports the code as bound, finish as a successful bind; otherwise
                // the account is blocked from entering a code.
                val refreshed = refreshPromotion(current.copy(promotionState = promotionState.copy(isSubmitting = false, showInputDialog = false)), promptAfterLogin = false)
                if (refreshed.promotionState.status == WindowsPromotionCodeStatus.BOUND_SHOW ||
                    refreshed.promotionState.status == WindowsPromotionCodeStatus.BOUND_HIDE
                ) {
                    applyPromotionBindSuccess(refreshed)
                } else {
                    refreshed.copy(
                        promotionState = refreshed.promotionState.copy(blockedMessage = "邀请码无效，当前账号已无法继续填写")
                    )
                }
            }
        }
    }

    fun dismissPromotionInput(current: WindowsDesktopUiState): WindowsDesktopUiState {
        // A forced prompt cannot be dismissed, nor can one mid-submit; dismissing clears the typed
        // code.
        return if (current.promotionState.isForce || current.promotionState.isSubmitting) current
        else current.copy(promotionState = current.promotionState.copy(showInputDialog = false, input = "", error = null))
    }

    fun dismissPromotionBound(current: WindowsDesktopUiState): WindowsDesktopUiState =
        current.copy(promotionState = current.promotionState.copy(showBoundDialog = false))

}
