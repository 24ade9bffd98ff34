/*
 * Gives the two outcomes: no directive was supplied, or one was supplied but ignored.
 */
package com.velvitix.windows.app.host

enum class WindowsRemoteModelDecisionKind {
    NO_REMOTE_MODEL,
    IGNORED,
}
