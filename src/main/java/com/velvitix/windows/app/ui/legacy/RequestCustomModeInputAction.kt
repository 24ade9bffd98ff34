/*
 * Function object that opens the panel's custom play-mode input dialog when invoked.
 */
package com.velvitix.windows.app.ui.legacy

private class RequestCustomModeInputAction(
    private val panel: WindowsLegacyHomePanel,
) : () -> Unit {
    override fun invoke() {
        panel.requestCustomModeInput()
    }
}
