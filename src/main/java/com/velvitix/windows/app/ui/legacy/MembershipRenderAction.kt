/*
 * Captures the membership dialog's widgets so the window's membership rendering can run later as a
 * no-argument callback, matching the () -> Unit shape of AsyncStateUpdate's onSuccess.
 */
package com.velvitix.windows.app.ui.legacy

import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JTextArea

private class MembershipRenderAction(
    private val window: WindowsLegacyDesktopWindow,
    private val plans: JComboBox<PlanChoice>,
    private val description: JTextArea,
    private val message: JLabel,
    private val qr: JLabel,
    private val purchase: JButton,
    private val dialog: JDialog
) : () -> Unit {
    override fun invoke() {
        window.renderMembership(plans, description, message, qr, purchase, dialog)
    }
}
