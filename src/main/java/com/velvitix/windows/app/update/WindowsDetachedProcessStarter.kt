/*
 * Starts a command with given environment variables and reports whether launch succeeded.
 */
package com.velvitix.windows.app.update

fun interface WindowsDetachedProcessStarter {
    fun start(command: List<String>, environment: Map<String, String>): Boolean
}
