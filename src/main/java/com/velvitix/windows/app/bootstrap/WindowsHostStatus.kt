/*
 * Snapshot of the Windows host's settings, session, services, content sources and refresh state,
 * which WindowsHostStatusRenderer turns into text. Most entries are WindowsHostStatusValue items.
 */
package com.velvitix.windows.app.bootstrap

/**
 * A null subscription or encryptedConfig drops that line from the rendered output. Omitted
 * environment, deviceIdPresent and warnings default to production, false and no warnings.
 */
public data class WindowsHostStatus(
    val settings: WindowsHostStatusValue,
    val baseUrl: String,
    val productId: String,
    val channel: String?,
    val buildType: String,
    val session: WindowsHostStatusValue,
    val userId: String?,
    val hostServices: WindowsHostStatusValue,
    val modelConfigSource: WindowsHostStatusValue,
    val luaScriptSource: WindowsHostStatusValue,
    val encryptedConfigSource: WindowsHostStatusValue,
    val diagnostics: WindowsHostStatusValue,
    val refresh: WindowsHostStatusValue,
    val subscription: WindowsHostStatusValue?,
    val encryptedConfig: WindowsHostStatusValue?,
    val modelCenter: WindowsHostStatusValue,
    val luaSource: WindowsHostStatusValue,
    val environment: String = "production",
    val deviceIdPresent: Boolean = false,
    val warnings: List<String> = emptyList(),
)
