/*
 * Holds an install's activation record, with default values computed afresh for each new instance.
 */
package com.velvitix.windows.app.attribution

import java.time.Instant
import java.util.UUID

data class WindowsActivationState(
    val eventId: String = UUID.randomUUID().toString(),
    val firstOpenAt: String = Instant.now().toString(),
    val existing: Boolean = false,
    val acknowledgedTokenHash: String? = null,
)
