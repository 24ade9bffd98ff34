/*
 * Treats every insert, remove or attribute change the same way: it stores a fresh id from the
 * request gate in the shared ref and restarts the debounce timer. A search started before the
 * newest edit then holds an older id, and its results are not the latest.
 */
package com.velvitix.windows.app.ui.legacy

import javax.swing.Timer
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import kotlin.jvm.internal.Ref

internal class SuggestionInputDocumentListener(
    private val pendingRequestId: Ref.LongRef,
    private val requestGate: LegacySuggestionRequestGate,
    private val debounce: Timer,
) : DocumentListener {
    private fun changed() {
        pendingRequestId.element = requestGate.next()
        debounce.restart()
    }

    override fun insertUpdate(event: DocumentEvent?) {
        changed()
    }

    override fun removeUpdate(event: DocumentEvent?) {
        changed()
    }

    override fun changedUpdate(event: DocumentEvent?) {
        changed()
    }
}
