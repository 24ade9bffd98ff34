/*
 * Supplies the current wall-clock time in milliseconds as a function value.
 */
package com.velvitix.recognition.windows.pipeline

internal object CurrentTimeMillisProvider : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
