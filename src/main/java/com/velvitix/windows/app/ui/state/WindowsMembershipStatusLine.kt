/*
 * One line of membership status text, flagged when the membership has expired.
 */
package com.velvitix.windows.app.ui.state

data class WindowsMembershipStatusLine(
    val text: String,
    val isExpired: Boolean = false
)
