/*
 * Declares a suspending check that reports its direction-config probe as a Boolean.
 */
package com.velvitix.windows.app.bootstrap

interface WindowsEncryptedConfigProbe {
    suspend fun probeDirectionConfig(): Boolean
}
