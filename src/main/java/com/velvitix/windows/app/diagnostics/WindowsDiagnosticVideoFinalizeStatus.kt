/*
 * Lists finalize outcomes, each carrying its own lowercase wireValue string, so renaming a
 * constant leaves that string unchanged.
 */
package com.velvitix.windows.app.diagnostics

enum class WindowsDiagnosticVideoFinalizeStatus(
    val wireValue: String
) {
    SUCCESS("success"),
    NO_FRAMES("no_frames"),
    NATIVE_UNAVAILABLE("native_unavailable"),
    MF_STARTUP_FAILED("mf_startup_failed"),
    WRITE_FAILED("write_failed"),
    FINALIZE_FAILED("finalize_failed"),
    CONTAINER_INVALID("container_invalid"),
    FINALIZE_TIMEOUT("finalize_timeout")
}
