package com.velvitix.recognition.core.model

/**
 * 模型配置解析请求。
 */
data class ModelConfigResolveRequest(
    val runtimeConfigProductId: String,
    val userId: String?,
    val gameName: String?,
    val gameMode: String?,
    val playerCount: Int?,
    val deckCount: Int?,
    val appVersionName: String,
    val appVersionCode: Long,
    val currentPackage: ModelCurrentPackageDescriptor = ModelCurrentPackageDescriptor(),
    val device: ModelDeviceContextDescriptor = ModelDeviceContextDescriptor(),
    val runtimeCapabilities: ModelRuntimeCapabilitiesDescriptor = ModelRuntimeCapabilitiesDescriptor(),
)
