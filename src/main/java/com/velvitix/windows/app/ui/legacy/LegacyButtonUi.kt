/*
 * Paints a button as an antialiased rounded rectangle whose fill reacts to the enabled, pressed
 * and rollover states, then lets the basic UI draw the text and icon on top.
 */
package com.velvitix.windows.app.ui.legacy

import java.awt.Color
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.plaf.basic.BasicButtonUI

internal class LegacyButtonUi : BasicButtonUI() {
    override fun update(graphics: Graphics, component: JComponent) {
        val button = component as JButton
        val canvas = graphics.create() as Graphics2D
        canvas.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        // Disabled is checked before pressed, and both darken the background, while rollover
        // brightens it.
        canvas.color = when {
            !button.isEnabled -> button.background.darker()
            button.model.isPressed -> button.background.darker()
            button.model.isRollover -> button.background.brighter()
            else -> button.background
        }
        canvas.fillRoundRect(0, 0, button.width - 1, button.height - 1, 8, 8)
        // The border colour comes from a button client property, and falls back to the plain
        // background when that property is missing or is not a Color.
        canvas.color = button.getClientProperty("legacy.button.borderColor") as? Color ?: button.background
        canvas.drawRoundRect(0, 0, button.width - 1, button.height - 1, 8, 8)
        canvas.dispose()
        // The label is painted last so the text and icon sit above the filled shape.
        paint(graphics, component)
    }
}
