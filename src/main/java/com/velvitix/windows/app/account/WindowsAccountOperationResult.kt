/*
 * Outcome of an account call; snapshot and error both default to null.
 */
package com.velvitix.windows.app.account

data class WindowsAccountOperationResult(
    val isSuccess: Boolean,
    val snapshot: WindowsAccountSnapshot? = null,
    val error: WindowsAccountErrorKind? = null
)
