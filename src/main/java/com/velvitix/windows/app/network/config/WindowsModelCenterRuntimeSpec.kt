/*
 * One runtime option by id, framework, backend and precision, with an integer priority defaulting
 * to zero.
 */
package com.velvitix.windows.app.network.config

import com.google.gson.annotations.SerializedName

data class WindowsModelCenterRuntimeSpec(
    @SerializedName("runtime_id")
    val runtimeId: String = "",
    val framework: String = "",
    val backend: String = "",
    val precision: String = "",
    val priority: Int = 0
)
