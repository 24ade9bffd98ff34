package com.velvitix.windows.app.bootstrap

import com.velvitix.windows.app.session.WindowsSessionAnomalyKind
import com.velvitix.windows.app.session.WindowsSessionState
import com.velvitix.windows.app.settings.WindowsLocalSettings
import com.velvitix.windows.app.settings.WindowsRuntimeEnvironment

/**
 * Windows 网络引导所需的宿主上下文。
 *
 * @property settings 本地设置快照。
 * @property environment 运行环境。
 * @property deviceId 本机设备标识。
 * @property sessionProvider 会话读取入口。
 * @property diagnostics 结构化诊断入口。
 * @property sessionAnomalyHandler 会话异常回传入口。
 * @property tokenRenewalHandler token 续签结果回写入口。
 */
data class WindowsNetworkBootstrapContext(
    val settings: WindowsLocalSettings,
    val environment: WindowsRuntimeEnvironment,
    val deviceId: String,
    val sessionProvider: () -> WindowsSessionState,
    val diagnostics: (stage: String, labels: Map<String, Any?>) -> Unit,
    val sessionAnomalyHandler: (kind: WindowsSessionAnomalyKind, reason: String) -> Unit,
    val tokenRenewalHandler: (token: String, userId: String) -> Unit,
)
