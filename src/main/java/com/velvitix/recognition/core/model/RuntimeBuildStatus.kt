/*
 * Three outcomes stored in RuntimeBuildResult.status for each runtime build attempt.
 */
package com.velvitix.recognition.core.model

enum class RuntimeBuildStatus {
    BUILT,
    SKIPPED,
    FAILED
}
