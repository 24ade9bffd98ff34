/*
 * Holds whether a step started, plus an optional reason explaining the outcome.
 */
package com.velvitix.windows.app.update

data class WindowsInstallerStageResult(
    val started: Boolean,
    val reason: String? = null
)
