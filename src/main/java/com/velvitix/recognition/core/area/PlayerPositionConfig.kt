/*
 * Groups one optional position per named seat, with dealer using its own DealerPosition type.
 */
package com.velvitix.recognition.core.area

import kotlinx.serialization.Serializable

/**
 * All fields default to null, so serialized input may omit any seat.
 */
@Serializable
data class PlayerPositionConfig(
    val next: Position? = null,
    val previous: Position? = null,
    val dealer: DealerPosition? = null,
    val opposite: Position? = null,
    val left1: Position? = null,
    val left2: Position? = null,
    val right1: Position? = null,
    val right2: Position? = null,
)
