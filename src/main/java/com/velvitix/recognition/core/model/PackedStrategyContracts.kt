/*
 * Helpers for content digests: fields become length-prefixed lines, and strings hash to lowercase
 * hex SHA-256.
 */
package com.velvitix.recognition.core.model

import java.security.MessageDigest

internal fun StringBuilder.digestField(
    name: String,
    value: String,
) {
    append(name)
    append('=')
    // The length prefix marks where each value ends even if it contains newlines; for example,
    // name a and value bc give a=2:bc.
    append(value.length)
    append(':')
    append(value)
    append('\n')
}

internal fun sha256Hex(value: String): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(
        value.toByteArray(Charsets.UTF_8),
    )
    return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
}
