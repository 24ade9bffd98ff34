/*
 * Draws each capture-window entry of a Swing list as a card, with a preview image on the left and
 * the title above the process name in the middle. The preview comes from the function passed in,
 * and the card's background and border colour change when the row is selected.
 */
package com.velvitix.windows.app.ui.legacy

import com.velvitix.windows.app.ui.state.WindowsCaptureWindowUiState
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.Font
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.ImageIcon
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.ListCellRenderer

internal class CaptureWindowRenderer(
    private val previewProvider: (WindowsCaptureWindowUiState) -> ImageIcon?,
) : ListCellRenderer<WindowsCaptureWindowUiState> {
    override fun getListCellRendererComponent(
        list: JList<out WindowsCaptureWindowUiState>,
        value: WindowsCaptureWindowUiState,
        index: Int,
        isSelected: Boolean,
        cellHasFocus: Boolean,
    ): Component {
        // A new component tree is built on every call, so previewProvider runs once per painted
        // cell; the placeholder text stays when it returns null.
        val preview = JLabel("暂无预览", JLabel.CENTER).apply {
            icon = previewProvider(value)
            // Clearing the text when an icon exists keeps the placeholder from drawing beside the
            // image.
            if (icon != null) text = ""
            preferredSize = Dimension(230, 128)
            foreground = LegacyUiColors.TEXT_MUTED
        }
        val text = JPanel(BorderLayout(12, 0)).apply {
            background = if (isSelected) Color(67, 62, 48) else LegacyUiColors.CARD
            border = BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(if (isSelected) LegacyUiColors.ACCENT else LegacyUiColors.BORDER),
                BorderFactory.createEmptyBorder(6, 8, 6, 8),
            )
            add(preview, BorderLayout.WEST)
            add(JPanel().apply {
                layout = BoxLayout(this, BoxLayout.Y_AXIS)
                isOpaque = false
                add(Box.createVerticalGlue())
                // Falls back to displayName when the title is empty or whitespace only.
                add(JLabel(value.title.ifBlank { value.displayName }).apply {
                    foreground = LegacyUiColors.TEXT_PRIMARY
                    font = legacyUiFont(14f, Font.BOLD)
                })
                add(Box.createVerticalStrut(7))
                // A null processName and a blank one both show the same unknown-process label.
                add(JLabel(value.processName?.ifBlank { "未知进程" } ?: "未知进程").apply {
                    foreground = LegacyUiColors.TEXT_MUTED
                    font = legacyUiFont(12f)
                })
                add(Box.createVerticalGlue())
            }, BorderLayout.CENTER)
        }
        return text
    }
}
