/*
 * Wraps the window's contact-service action as a no-argument callable.
 */
package com.velvitix.windows.app.ui.legacy

private class ContactServiceActionRef(
    private val window: WindowsLegacyDesktopWindow,
) : () -> Unit {
    override fun invoke() {
        window.contactService()
    }
}
