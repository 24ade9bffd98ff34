/*
 * Tries to open a customer service link in the user's browser, reports whether that worked through
 * the diagnostics callback, and then returns a QR result whatever the browser outcome.
 */
package com.velvitix.windows.app.customer

import java.net.URI

/**
 * 尝试在浏览器中打开微信客服链接，并始终返回二维码结果。
 */
class WindowsCustomerServiceActionHandler(
    private val browser: WindowsBrowserPort = WindowsDesktopBrowserPort,
    private val diagnostics: (String, Map<String, String>) -> Unit = { _, _ -> },
) {
    suspend fun open(): WindowsCustomerServiceResult {
        val browserOpened =
            try {
                browser.open(URI(WECHAT_CUSTOMER_SERVICE_URL))
            } catch (e: RuntimeException) {
                false
            }
        // The result does not depend on browserOpened, so OpenedBrowser and Unavailable are never
        // returned here.
        val result =
            WindowsCustomerServiceResult.ShowQr(
                imageUrl = FALLBACK_QR_URL,
            )

        diagnostics(
            "windows_customer_service_action",
            mapOf(
                "browser_opened" to browserOpened.toString(),
                "result" to "show_qr",
            ),
        )

        return result
    }

    companion object {
        const val WECHAT_CUSTOMER_SERVICE_URL: String = "https://work.weixin.qq.com/kfid/KF_ID_PLACEHOLDER"
        const val FALLBACK_QR_URL: String = "https://cdn.example/images/custom-qr.png"
    }
}
