/*
 * Supplies the build-configured credential service name and per-user session-token account names.
 */
package com.velvitix.windows.app.credential

import com.velvitix.windows.app.settings.WindowsBuildEnvironment

object WindowsCredentialTargets {
    val SERVICE: String = WindowsBuildEnvironment.credentialService

    fun sessionTokenAccount(userId: String): String = "session:$userId"
}
