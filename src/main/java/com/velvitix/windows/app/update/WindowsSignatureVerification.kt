/*
 * Signature outcome, where reason explains failures and publisher holds the decoded signer
 * subject.
 */
package com.velvitix.windows.app.update

data class WindowsSignatureVerification(
    val valid: Boolean,
    val publisher: String? = null,
    val reason: String? = null,
)
