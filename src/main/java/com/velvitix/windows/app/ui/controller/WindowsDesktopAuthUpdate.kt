/*
 * Pairs a new auth state with an optional account snapshot and a close-dialog flag, which defaults
 * to false.
 */
package com.velvitix.windows.app.ui.controller

import com.velvitix.windows.app.account.WindowsAccountSnapshot

data class WindowsDesktopAuthUpdate(
    val authState: WindowsAuthUiState,
    val accountSnapshot: WindowsAccountSnapshot? = null,
    val closeDialog: Boolean = false
)
