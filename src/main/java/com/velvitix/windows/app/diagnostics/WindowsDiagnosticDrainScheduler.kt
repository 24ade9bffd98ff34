/*
 * Fun interface, so any lambda can define how a drain is enqueued.
 */
package com.velvitix.windows.app.diagnostics

fun interface WindowsDiagnosticDrainScheduler {
    fun enqueueDrain()
}
