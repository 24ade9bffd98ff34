/*
 * Maps JSON config for three model package routes, each optional.
 */
package com.velvitix.windows.app.network.config

import com.google.gson.annotations.SerializedName

/**
 * Each route defaults to null, so an absent key leaves that route unset.
 */
data class WindowsModelCenterModelRoutes(
    @SerializedName("packed_320") val packed320: WindowsModelCenterPackage? = null,
    @SerializedName("packed_640") val packed640: WindowsModelCenterPackage? = null,
    @SerializedName("full_fallback") val fullFallback: WindowsModelCenterPackage? = null,
)
