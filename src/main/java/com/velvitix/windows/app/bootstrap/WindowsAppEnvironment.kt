/*
 * Gathers directories, local settings, session and membership state, recognition host services, a
 * host source bundle and a diagnostics callback into one data class value, so callers pass a
 * single object rather than each dependency. The generated copy() can swap individual parts while
 * keeping the rest.
 */
package com.velvitix.windows.app.bootstrap

import com.velvitix.recognition.core.diagnostics.RecognitionDiagnosticsEvent
import com.velvitix.recognition.core.host.RecognitionHostServices
import com.velvitix.windows.app.account.WindowsAccountCoordinatorPort
import com.velvitix.windows.app.account.WindowsAccountIdentity
import com.velvitix.windows.app.account.WindowsAccountSnapshot
import com.velvitix.windows.app.host.WindowsRecognitionHostSourceBundle
import com.velvitix.windows.app.membership.WindowsMembershipState
import com.velvitix.windows.app.membership.WindowsMembershipSyncState
import com.velvitix.windows.app.session.WindowsSessionState
import com.velvitix.windows.app.settings.WindowsAppDirectories
import com.velvitix.windows.app.settings.WindowsLocalSettings
import com.velvitix.windows.app.settings.WindowsRuntimeEnvironment

/**
 * Only the first seven parameters are required. runtimeEnvironment falls back to PRODUCTION,
 * accountCoordinator to null, and accountSnapshot to an identity of (null, null, false) with
 * Unknown membership and IDLE sync, so omitting them still yields a complete value.
 */
data class WindowsAppEnvironment(
    val directories: WindowsAppDirectories,
    val localSettings: WindowsLocalSettings,
    val sessionState: WindowsSessionState,
    val membershipState: WindowsMembershipState,
    val hostServices: RecognitionHostServices,
    val hostSourceBundle: WindowsRecognitionHostSourceBundle,
    val diagnosticsSink: (RecognitionDiagnosticsEvent) -> Unit,
    val runtimeEnvironment: WindowsRuntimeEnvironment = WindowsRuntimeEnvironment.PRODUCTION,
    val accountCoordinator: WindowsAccountCoordinatorPort? = null,
    val accountSnapshot: WindowsAccountSnapshot = WindowsAccountSnapshot(
        WindowsAccountIdentity(null, null, false),
        WindowsMembershipState.Unknown,
        WindowsMembershipSyncState.IDLE,
    ),
)
