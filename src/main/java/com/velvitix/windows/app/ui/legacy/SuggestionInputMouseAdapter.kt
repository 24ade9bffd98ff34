/*
 * On a double click in the suggestion list, copies the selected suggestion into the input field,
 * or empty text when nothing is selected. It then passes the list, field, confirm callback and
 * dialog to WindowsLegacyHomePanel.showSuggestionInputDialogConfirm.
 */
package com.velvitix.windows.app.ui.legacy

import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JDialog
import javax.swing.JList
import javax.swing.JTextField

class SuggestionInputMouseAdapter(
    private val input: JTextField,
    private val suggestions: JList<String>,
    private val onConfirm: (String) -> Unit,
    private val dialog: JDialog,
) : MouseAdapter() {
    override fun mouseClicked(event: MouseEvent) {
        if (event.clickCount == 2) {
            input.text = suggestions.selectedValue ?: ""
            WindowsLegacyHomePanel.showSuggestionInputDialogConfirm(
                suggestions,
                input,
                onConfirm,
                dialog,
            )
        }
    }
}
