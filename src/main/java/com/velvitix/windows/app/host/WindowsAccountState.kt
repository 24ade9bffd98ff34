/*
 * Holds account state in which the user id and token may each be null, with nothing in this type
 * tying them to the login flag.
 */
package com.velvitix.windows.app.host

data class WindowsAccountState(
    val userId: String?,
    val token: String?,
    val isLoggedIn: Boolean
)
