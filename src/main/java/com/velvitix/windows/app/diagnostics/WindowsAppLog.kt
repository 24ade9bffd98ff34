/*
 * Lazily builds one shared WindowsClientLogger and routes every public logging call through it.
 * Each entry point calls initialize first, so callers need no setup step. Building the logger
 * loads local settings, resolves the environment and wires a local file reporter with a remote
 * transport. The transport gets its token through the backend using the stored session token.
 * After close, the next call builds a new logger.
 */
package com.velvitix.windows.app.diagnostics

import com.velvitix.recognition.core.diagnostics.RecognitionDiagnosticsEvent
import com.velvitix.windows.app.credential.WindowsCredentialManagerStore
import com.velvitix.windows.app.session.WindowsSessionStore
import com.velvitix.windows.app.settings.WindowsAppDirectories
import com.velvitix.windows.app.settings.WindowsBuildEnvironment
import com.velvitix.windows.app.settings.WindowsEnvironmentPolicy
import com.velvitix.windows.app.settings.WindowsLocalSettingsStore
import java.util.UUID

object WindowsAppLog {
    /**
     * Volatile so the unlocked read in initialize sees a logger published by another thread.
     */
    @Volatile
    private var logger: WindowsClientLogger? = null

    /**
     * Double-checked locking: the unlocked read returns an existing logger, and the recheck under
     * the lock lets only one thread create one. windows_app_started is logged once per created
     * logger.
     */
    internal fun initialize(): WindowsClientLogger {
        logger?.let { return it }
        return synchronized(this) {
            logger ?: createDefault().also {
                logger = it
                it.log(
                    level = WindowsLogLevel.INFO,
                    name = "windows_app_started",
                    category = "lifecycle",
                    properties = mapOf(
                        "environment" to WindowsBuildEnvironment.environment,
                        "app_version" to WindowsBuildEnvironment.versionName,
                        "build_type" to WindowsBuildEnvironment.buildType,
                    ),
                )
            }
        }
    }

    fun report(event: RecognitionDiagnosticsEvent) {
        initialize().reportRecognition(event)
    }

    fun uploadRecognition(event: RecognitionDiagnosticsEvent) {
        initialize().uploadRecognition(event)
    }

    fun info(name: String, category: String, properties: Map<String, Any?> = emptyMap()) {
        initialize().log(WindowsLogLevel.INFO, name, category, properties)
    }

    fun warn(name: String, category: String, properties: Map<String, Any?> = emptyMap(), throwable: Throwable? = null) {
        initialize().log(WindowsLogLevel.WARN, name, category, properties, throwable)
    }

    fun error(name: String, category: String, properties: Map<String, Any?> = emptyMap(), throwable: Throwable? = null) {
        initialize().log(WindowsLogLevel.ERROR, name, category, properties, throwable)
    }

    /**
     * Each network event goes to report, which initializes the logger if needed.
     */
    fun networkReporter(): WindowsNetworkDiagnosticsReporter = WindowsNetworkDiagnosticsReporter(::report)

    /**
     * Clears the logger, so the next call creates a fresh one with a new app_session_id and
     * another start event.
     */
    fun close() {
        synchronized(this) {
            logger?.close()
            logger = null
        }
    }

    private fun createDefault(): WindowsClientLogger {
        val dirs = WindowsAppDirectories.default()
        val settings = WindowsLocalSettingsStore(dirs.root).load()
        val environment = WindowsEnvironmentPolicy().resolve(settings)
        val sessionStore = WindowsSessionStore(
            dirs.forEnvironment(environment).root,
            credentialStore = WindowsCredentialManagerStore(),
            environment = environment,
        )
        // Generated once per logger, so every event from that logger shares it.
        val appSessionId = UUID.randomUUID().toString()
        val localReporter = WindowsDiagnosticsFileReporter(dirs.diagnostics)
        // The base URL comes from settings loaded at creation, while the token is read from the
        // session store each time the provider is invoked.
        val transport = WindowsSlsLogTransport(
            stsTokenProvider = WindowsBackendStsTokenProvider(
                baseUrlProvider = { settings.baseUrl },
                tokenProvider = { sessionStore.load().token },
            ),
            environment = WindowsBuildEnvironment.environment,
            appVersion = WindowsBuildEnvironment.versionName,
            buildType = WindowsBuildEnvironment.buildType,
            reportLocal = { name, props -> localReporter.report(WindowsLogEvent(System.currentTimeMillis(), WindowsLogLevel.WARN, name, "sls", WindowsLogFieldPolicy.sanitize(props))) },
        )
        return WindowsClientLogger(
            localReporter = localReporter,
            slsTransport = transport,
            minimumLocalLevel = if (settings.buildType.equals("debug", ignoreCase = true)) WindowsLogLevel.DEBUG else WindowsLogLevel.INFO,
            contextProvider = {
                mapOf(
                    "app_session_id" to appSessionId,
                    "user_id" to sessionStore.load().userId,
                    "environment" to WindowsBuildEnvironment.environment,
                    "app_version" to WindowsBuildEnvironment.versionName,
                    "build_type" to WindowsBuildEnvironment.buildType,
                )
            },
        )
    }
}
