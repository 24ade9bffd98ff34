/*
 * Turns an optional remote-model directive into a decision, and never starts a download.
 */
package com.velvitix.windows.app.host

object WindowsRemoteModelPolicy {

    fun decide(directive: WindowsRemoteModelDirective?): WindowsRemoteModelDecision {
        // A null directive is the only case that yields NO_REMOTE_MODEL.
        if (directive == null) {
            return WindowsRemoteModelDecision(
                kind = WindowsRemoteModelDecisionKind.NO_REMOTE_MODEL,
                reason = "remote_model_not_present",
                diagnosticProperties = mapOf("remote_model_present" to false),
            )
        }
        // Any non-null directive is ignored. The URL is not copied into diagnostics; the map
        // records only whether it is non-blank, so an empty or whitespace-only URL gives false.
        return WindowsRemoteModelDecision(
            kind = WindowsRemoteModelDecisionKind.IGNORED,
            reason = "windows_phase1_model_download_disabled",
            diagnosticProperties = linkedMapOf(
                "remote_model_present" to true,
                "route_key" to directive.routeKey,
                "artifact_url_present" to directive.artifactUrl.isNotBlank(),
                "digest" to directive.digest,
            ),
        )
    }
}
