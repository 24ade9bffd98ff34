/*
 * Choices for a prepared selection: do nothing, activate immediately, or wait until the session is
 * idle.
 */
package com.velvitix.recognition.core.model

enum class PreparedSelectionAction {
    NO_OP,
    ACTIVATE_NOW,
    DEFER_UNTIL_SESSION_IDLE,
}
