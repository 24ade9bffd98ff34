/*
 * Pairs HTTP status and envelope body with an outcome category and data shape; protocolErrorCode
 * and failureData carry detail for failed outcomes.
 */
package com.velvitix.windows.app.network

import com.google.gson.JsonElement

data class WindowsNetworkResult<T>(
    val httpCode: Int,
    val body: WindowsApiResponse<T>,
    val category: WindowsNetworkResultCategory = WindowsNetworkResultCategory.SUCCESS,
    val dataShape: WindowsJsonDataShape = WindowsJsonDataShape.NULL,
    val protocolErrorCode: String? = null,
    val failureData: JsonElement? = null
)
