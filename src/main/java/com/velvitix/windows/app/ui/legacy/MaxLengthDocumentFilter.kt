/*
 * Caps a text document at maxLength characters by trimming any inserted or replacing text to fit
 * the space left.
 */
package com.velvitix.windows.app.ui.legacy

import javax.swing.text.AttributeSet
import javax.swing.text.BadLocationException
import javax.swing.text.DocumentFilter

internal class MaxLengthDocumentFilter(private val maxLength: Int) : DocumentFilter() {
    @Throws(BadLocationException::class)
    override fun insertString(filterBypass: FilterBypass, offset: Int, string: String?, attr: AttributeSet?) {
        // Inserts are sent through replace with a length of 0, so the cap is enforced in one
        // place.
        replace(filterBypass, offset, 0, string, attr)
    }

    @Throws(BadLocationException::class)
    override fun replace(filterBypass: FilterBypass, offset: Int, length: Int, text: String?, attrs: AttributeSet?) {
        val value = text.orEmpty()
        // The text being replaced counts as freed space. For example, with a cap of 10, an
        // 8-character document and 3 characters replaced, 5 characters are allowed.
        val allowedLength = maxLength - (filterBypass.document.length - length)
        // A document already over the cap gives negative room, which is clamped to 0.
        val limited = value.take(allowedLength.coerceAtLeast(0))
        super.replace(filterBypass, offset, length, limited, attrs)
    }
}
