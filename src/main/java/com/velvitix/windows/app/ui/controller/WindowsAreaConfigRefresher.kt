/*
 * Suspend callable that refreshes the bootstrap's area config runtime whenever it is invoked.
 */
package com.velvitix.windows.app.ui.controller

internal class WindowsAreaConfigRefresher(
    private val controller: WindowsDesktopUiController,
) {
    suspend operator fun invoke() {
        controller.appBootstrap.areaConfigRuntime.refresh()
    }
}
