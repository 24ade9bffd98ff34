/*
 * Gives combo boxes an arrow button that shows only a small muted triangle glyph at a fixed
 * preferred size, with no border, no filled background and no focus.
 */
package com.velvitix.windows.app.ui.legacy

import java.awt.Dimension
import java.awt.Font
import javax.swing.JButton
import javax.swing.plaf.basic.BasicButtonUI
import javax.swing.plaf.basic.BasicComboBoxUI

internal class LegacyComboBoxUi : BasicComboBoxUI() {
    override fun createArrowButton(): JButton {
        return JButton("\u25BC").apply {
            setUI(BasicButtonUI())
            isFocusable = false
            isBorderPainted = false
            isContentAreaFilled = false
            foreground = LegacyUiColors.TEXT_MUTED
            font = legacyUiFont(9f, Font.PLAIN)
            preferredSize = Dimension(28, 32)
        }
    }
}
