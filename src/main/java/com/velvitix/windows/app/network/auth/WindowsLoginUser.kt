/*
 * Holds the user record from a login response; the repository reads only its id and phone.
 */
package com.velvitix.windows.app.network.auth

data class WindowsLoginUser(
    val id: Int,
    val username: String,
    val phone: String,
    val avatarUrl: String,
    val bio: String,
    val isActive: Boolean,
    val claimAgreed: Boolean
)
