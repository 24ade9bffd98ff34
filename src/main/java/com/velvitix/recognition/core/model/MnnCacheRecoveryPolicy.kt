/*
 * Decides whether a failed MNN engine start should be tried once more.
 */
package com.velvitix.recognition.core.model

internal object MnnCacheRecoveryPolicy {
    fun shouldRetryAfterInitFailure(
        errorMessage: String?,
        cacheExists: Boolean,
        hasRetried: Boolean
    ): Boolean {
        // A retry is allowed at most once, and only when a cache exists.
        if (!cacheExists || hasRetried) {
            return false
        }
        // Matching ignores case; a null message becomes empty text, matches no phrase and so
        // allows the retry.
        val normalized = errorMessage.orEmpty().lowercase()
        return !normalized.contains("shape mismatch") &&
            !normalized.contains("input shape mismatch") &&
            !normalized.contains("output shape mismatch")
    }
}
