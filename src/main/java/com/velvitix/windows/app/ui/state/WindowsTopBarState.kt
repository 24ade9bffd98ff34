/*
 * Top-bar labels for trial and membership, each with a default.
 */
package com.velvitix.windows.app.ui.state

data class WindowsTopBarState(
    val trialLabel: String = "\u7acb\u5373\u8bd5\u7528",
    val membershipLabel: String = "VIP",
)
