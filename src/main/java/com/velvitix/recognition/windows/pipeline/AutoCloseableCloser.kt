/*
 * Wraps an AutoCloseable as a no-argument function that closes it when invoked.
 */
package com.velvitix.recognition.windows.pipeline

internal class AutoCloseableCloser(
    private val autoCloseable: AutoCloseable,
) : () -> Unit {
    override fun invoke() {
        autoCloseable.close()
    }
}
