/*
 * Drains pending diagnostic segments on a background scope, and crash reports too when a crash
 * dispatcher is given, passing each outcome to its sink. All enqueue calls share the running and
 * pending flags, so at most one loop runs at once. A pass with any failed outcome is retried after
 * a doubling delay.
 */
package com.velvitix.windows.app.diagnostics

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class WindowsDiagnosticWorkScheduler(
    private val dispatcher: WindowsDiagnosticUploadDispatcher,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val outcomeSink: (WindowsDiagnosticUploadOutcome) -> Unit = {},
    private val crashDispatcher: WindowsCrashUploadDispatcher? = null,
    private val crashOutcomeSink: (WindowsCrashUploadOutcome) -> Unit = {}
) : WindowsDiagnosticDrainScheduler {
    private val running = AtomicBoolean(false)
    // Set by every request and cleared at the start of each pass, so a request that arrives
    // mid-pass survives to the final re-check.
    private val pending = AtomicBoolean(false)

    override fun enqueueDrain() {
        // Only one drain loop runs at a time. A call made while a loop is running only marks work
        // as pending, so another pass picks up the new work.
        pending.set(true)
        if (!running.compareAndSet(false, true)) return
        scope.launch {
            var backoffMs = INITIAL_BACKOFF_MS
            try {
                // Drain again with doubling backoff until no outcome has failed.
                while (true) {
                    pending.set(false)
                    val outcomes = dispatcher.drainPendingSegments()
                    val crashOutcomes = crashDispatcher?.drainPendingReports().orEmpty()
                    // A sink that throws is ignored, so the remaining outcomes are still reported
                    // and the loop keeps going.
                    outcomes.forEach { outcome ->
                        runCatching { outcomeSink(outcome) }
                    }
                    crashOutcomes.forEach { outcome ->
                        runCatching { crashOutcomeSink(outcome) }
                    }
                    val segmentsFailed = outcomes.any { !it.success }
                    val crashesFailed = crashOutcomes.isNotEmpty() && crashOutcomes.any { !it.success }
                    if (!segmentsFailed && !crashesFailed) break

                    delay(backoffMs)
                    // The waits are 30, 60, 120 and 240 seconds, then stay at the 300-second cap.
                    backoffMs = min(backoffMs * 2, MAX_BACKOFF_MS)
                }
            } finally {
                running.set(false)
            }
            // A request that lost the compare-and-set while the loop was finishing would otherwise
            // be left undrained.
            if (pending.get()) enqueueDrain()
        }
    }

    companion object {
        private const val INITIAL_BACKOFF_MS = 30_000L
        private const val MAX_BACKOFF_MS = 300_000L
    }
}
