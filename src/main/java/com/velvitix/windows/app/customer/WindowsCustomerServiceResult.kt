/*
 * Outcomes of a customer service request: browser opened, a QR image URL to show, or unavailable.
 */
package com.velvitix.windows.app.customer

sealed interface WindowsCustomerServiceResult {
    data object OpenedBrowser : WindowsCustomerServiceResult

    data class ShowQr(
        val imageUrl: String,
    ) : WindowsCustomerServiceResult

    data object Unavailable : WindowsCustomerServiceResult
}
