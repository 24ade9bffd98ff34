/*
 * Holds a remote-model decision: its kind, a reason code and diagnostic properties.
 */
package com.velvitix.windows.app.host

data class WindowsRemoteModelDecision(
    val kind: WindowsRemoteModelDecisionKind,
    val reason: String,
    val diagnosticProperties: Map<String, Any?>,
)
