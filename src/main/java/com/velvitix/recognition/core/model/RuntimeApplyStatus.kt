/*
 * Seven constants naming the states a runtime apply attempt can end in.
 */
package com.velvitix.recognition.core.model

enum class RuntimeApplyStatus {
    APPLIED,
    PREPARED,
    DEFERRED,
    SKIPPED,
    REJECTED,
    FAILED,
    NO_OP
}
