/*
 * Bundles two filesystem paths into one read-only value that compares by content.
 */
package com.velvitix.windows.app.payment

import java.nio.file.Path

data class WindowsPaymentRuntimeRoots(
    val deviceIdentityRoot: Path,
    val sessionRoot: Path,
)
