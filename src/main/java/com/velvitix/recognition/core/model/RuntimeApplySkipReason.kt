/*
 * Enumerates reasons a runtime apply was skipped, carried in RuntimeApplyResult.skipReason:
 * missing or changed runtimes, busy states, duplicates, pinning and exceptions.
 */
package com.velvitix.recognition.core.model

enum class RuntimeApplySkipReason {
    ACTIVE_RUNTIME_MISSING,
    ACTIVE_SELECTION_MISMATCH,
    ACTIVE_RUNTIME_CHANGED_BEFORE_BUILD,
    ACTIVE_RUNTIME_CHANGED_AFTER_BUILD,
    SELECTED_PHASE_NOT_EXECUTABLE,
    TARGET_NOT_NEWER,
    FALLBACK_INIT_FAILED,
    APPLY_ALREADY_RUNNING,
    BUSY,
    DUPLICATE_RUNTIME,
    EVALUATION_RUNTIME_PINNED,
    EXCEPTION,
}
