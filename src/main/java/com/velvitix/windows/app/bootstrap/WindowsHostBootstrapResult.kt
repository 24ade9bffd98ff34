/*
 * Pairs an app environment with a host status, optionally carrying common and game config data,
 * both of which default to null.
 */
package com.velvitix.windows.app.bootstrap

import com.velvitix.windows.app.network.config.WindowsCommonConfigData
import com.velvitix.windows.app.network.config.WindowsGameConfigData

data class WindowsHostBootstrapResult(
    val environment: WindowsAppEnvironment,
    val status: WindowsHostStatus,
    val commonConfig: WindowsCommonConfigData? = null,
    val gameConfig: WindowsGameConfigData? = null,
)
