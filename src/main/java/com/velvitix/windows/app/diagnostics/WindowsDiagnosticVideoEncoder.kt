/*
 * Takes frames as packed RGB32 ints with millisecond timing and is closable.
 */
package com.velvitix.windows.app.diagnostics

interface WindowsDiagnosticVideoEncoder : AutoCloseable {
    fun writeFrame(rgb32: IntArray, presentationTimeMs: Long, durationMs: Long)
    fun finish()
}
