/*
 * Contract for secrets keyed by service and account; read gives null when absent, delete reports
 * removal.
 */
package com.velvitix.windows.app.credential

interface WindowsCredentialStore {
    fun read(
        service: String,
        account: String,
    ): String?

    fun write(
        service: String,
        account: String,
        secret: String,
    )

    fun delete(
        service: String,
        account: String,
    ): Boolean
}
