/*
 * Wall-clock time source in epoch milliseconds, called as a function.
 */
package com.velvitix.windows.app.ui.controller

internal object WindowsDesktopUiClock {
    operator fun invoke() = System.currentTimeMillis()
}
