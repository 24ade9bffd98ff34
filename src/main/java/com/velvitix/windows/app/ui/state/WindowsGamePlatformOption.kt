/*
 * Carries one platform name as a value with data-class equality.
 */
package com.velvitix.windows.app.ui.state

data class WindowsGamePlatformOption(
    val name: String,
)
