/*
 * Install outcome: exit for the started installer, or a failure reason.
 */
package com.velvitix.windows.app.update

sealed interface WindowsUpdateInstallResult {
    data object ExitRequired : WindowsUpdateInstallResult
    data class Failed(val reason: String) : WindowsUpdateInstallResult
}
