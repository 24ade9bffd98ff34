/*
 * Describes a remote model for a route: its artifact URL and an optional digest.
 */
package com.velvitix.windows.app.host

data class WindowsRemoteModelDirective(
    val routeKey: String,
    val artifactUrl: String,
    val digest: String?,
)
