package com.velvitix.windows.app.network.config

/**
 * 加密的配置数据
 */
data class WindowsEncryptedConfigData(
    val encrypted: String = "",
    val version: String = ""
)
