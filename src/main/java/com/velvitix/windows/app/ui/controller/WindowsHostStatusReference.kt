/*
 * Suspend callable that asks the bootstrap for host status, passing whether the runtime is
 * installed, and returns its result.
 */
package com.velvitix.windows.app.ui.controller

import com.velvitix.windows.app.bootstrap.WindowsAppBootstrap
import com.velvitix.windows.app.bootstrap.WindowsHostBootstrapResult

internal class WindowsHostStatusReference(
    private val bootstrap: WindowsAppBootstrap,
) {
    suspend operator fun invoke(runtimeInstalled: Boolean): WindowsHostBootstrapResult = bootstrap.hostStatus(runtimeInstalled)
}
