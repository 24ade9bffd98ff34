/*
 * Describes one VIP plan read from JSON by Gson, where @SerializedName maps snake_case keys such
 * as plan_code and ui_config onto these camelCase properties.
 */
package com.velvitix.windows.app.network.payment

import com.google.gson.annotations.SerializedName

/**
 * The optional text, list and map fields are nullable rather than empty when absent.
 */
data class WindowsVipPlan(
    val name: String = "",
    @SerializedName("plan_code") val planCode: String = "",
    val duration: Int = 0,
    val price: Long = 0,
    val type: String = "",
    @SerializedName("default_selected") val defaultSelected: Boolean = false,
    val description: String? = null,
    val features: List<String>? = null,
    val priority: Int = 0,
    @SerializedName("ui_config") val uiConfig: Map<String, Any>? = null
)
