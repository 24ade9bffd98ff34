/*
 * Bundles the host-supplied dependencies for recognition: runtime config, user context, app
 * version, model config, Lua scripts, encrypted configs, and the diagnostics and analytics
 * reporters.
 */
package com.velvitix.recognition.core.host

data class RecognitionHostServices(
    val runtimeConfigProvider: RuntimeConfigProvider,
    val userContextProvider: UserContextProvider,
    val appVersionProvider: AppVersionProvider,
    val modelConfigSource: ModelConfigSource,
    val luaScriptSource: LuaScriptSource,
    val areaConfigSource: EncryptedRecognitionConfigSource,
    val diagnosticsReporter: RecognitionDiagnosticsReporter,
    val analyticsReporter: RecognitionAnalyticsReporter
)
