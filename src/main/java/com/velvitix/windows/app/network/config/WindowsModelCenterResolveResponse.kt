/*
 * Gson-mapped reply naming the selected model package, the matched rule, its source and reason,
 * plus optional strategy and metadata.
 */
package com.velvitix.windows.app.network.config

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-arg constructor and Gson keeps these
 * defaults for absent keys.
 */
data class WindowsModelCenterResolveResponse(
    @SerializedName("selection_id")
    val selectionId: String = "",
    @SerializedName("matched_rule_id")
    val matchedRuleId: String = "",
    @SerializedName("selection_source")
    val selectionSource: String = "",
    @SerializedName("selection_reason")
    val selectionReason: String = "",
    @SerializedName("package")
    val packageInfo: WindowsModelCenterPackage = WindowsModelCenterPackage(),
    val strategy: WindowsModelCenterStrategyConfig? = null,
    val metadata: Map<String, Any>? = null
)
