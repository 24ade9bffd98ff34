package com.velvitix.windows.app.analytics

import com.velvitix.windows.app.credential.WindowsCredentialManagerStore
import com.velvitix.windows.app.diagnostics.WindowsBackendStsTokenProvider
import com.velvitix.windows.app.diagnostics.WindowsSlsConfig
import com.velvitix.windows.app.diagnostics.WindowsSlsLogTransport
import com.velvitix.windows.app.session.WindowsSessionStore
import com.velvitix.windows.app.settings.WindowsAppDirectories
import com.velvitix.windows.app.settings.WindowsBuildEnvironment
import com.velvitix.windows.app.settings.WindowsEnvironmentPolicy
import com.velvitix.windows.app.settings.WindowsLocalSettingsStore

fun createWindowsSlsAnalytics(): WindowsSlsAnalytics {
    val baseDirectories = WindowsAppDirectories.default()
    // Settings are read from the base root because the environment is resolved from them.
    val localSettings = WindowsLocalSettingsStore(baseDirectories.root).load()
    val environmentPolicy = WindowsEnvironmentPolicy()
    val environment = environmentPolicy.resolve(localSettings)
    // Session and credentials are scoped to the resolved environment's directory.
    val directories = baseDirectories.forEnvironment(environment)
    val sessionStore = WindowsSessionStore(
        rootDirectory = directories.root,
        credentialStore = WindowsCredentialManagerStore(),
        environment = environment
    )
    // Both providers are lambdas, so the base URL and token are read at each call, picking up
    // later logins.
    val slsTransport = WindowsSlsLogTransport(
        stsTokenProvider = WindowsBackendStsTokenProvider(
            baseUrlProvider = { environment.baseUrl },
            tokenProvider = { sessionStore.load().token }
        ),
        environment = environment.wireValue,
        appVersion = WindowsBuildEnvironment.versionName,
        buildType = environmentPolicy.buildType,
        config = WindowsSlsConfig(
            project = "app-event-raw",
            logstore = "app_event_raw",
            topic = "windows_analytics"
        )
    )
    // initialUserId is a snapshot of the session at creation. isDebug is true only when buildType
    // is exactly "debug".
    return WindowsSlsAnalytics(
        environment = environment.wireValue,
        isDebug = environmentPolicy.buildType == "debug",
        appVersion = WindowsBuildEnvironment.versionName,
        buildType = environmentPolicy.buildType,
        channel = localSettings.channel,
        initialUserId = sessionStore.load().userId,
        payloadSink = slsTransport::reportPayload,
        closeAction = slsTransport::close
    )
}
