/*
 * Immutable snapshot of product and build identity; channel is the only nullable field.
 */
package com.velvitix.recognition.core.host

data class RecognitionRuntimeConfig(
    val productId: String,
    val appVersionName: String,
    val appVersionCode: Long,
    val channel: String?,
    val buildType: String,
)
