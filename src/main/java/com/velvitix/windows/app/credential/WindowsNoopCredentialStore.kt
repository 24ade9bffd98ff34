/*
 * Credential store that keeps nothing: reads find no secret, writes are discarded and deletes
 * report nothing removed.
 */
package com.velvitix.windows.app.credential

object WindowsNoopCredentialStore : WindowsCredentialStore {
    override fun read(
        service: String,
        account: String,
    ): String? = null

    override fun write(
        service: String,
        account: String,
        secret: String,
    ) = Unit

    override fun delete(
        service: String,
        account: String,
    ): Boolean = false
}
