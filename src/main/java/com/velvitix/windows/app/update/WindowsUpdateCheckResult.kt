/*
 * These are the possible update check outcomes, and only Available says whether installing is
 * required.
 */
package com.velvitix.windows.app.update

sealed interface WindowsUpdateCheckResult {
    /**
     * No release was found for this check.
     */
    data object NoRelease : WindowsUpdateCheckResult

    data class UpToDate(
        val release: WindowsUpdateRelease,
    ) : WindowsUpdateCheckResult

    data class Available(
        val release: WindowsUpdateRelease,
        val required: Boolean,
    ) : WindowsUpdateCheckResult

    data class Failed(
        val reason: String,
    ) : WindowsUpdateCheckResult
}
