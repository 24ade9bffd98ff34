/*
 * Signed-in identity; userId and phoneMasked are nullable, and isLoggedIn is a separate flag.
 */
package com.velvitix.windows.app.account

data class WindowsAccountIdentity(
    val userId: String?,
    val phoneMasked: String?,
    val isLoggedIn: Boolean
)
