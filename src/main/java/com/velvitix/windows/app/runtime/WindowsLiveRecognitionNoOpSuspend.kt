/*
 * Suspending no-op that returns at once without doing anything.
 */
package com.velvitix.windows.app.runtime

internal val WindowsLiveRecognitionNoOpSuspend: suspend () -> Unit = {}
