/*
 * Draws a panel as an antialiased rounded rectangle in its background colour, with an optional
 * rounded outline, while child components paint on top as usual.
 */
package com.velvitix.windows.app.ui.legacy

import java.awt.Color
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.LayoutManager
import java.awt.RenderingHints
import javax.swing.JPanel

internal class LegacySurfacePanel(
    layout: LayoutManager,
    private val radius: Int,
) : JPanel(layout) {
    /**
     * When this is null, paintBorder draws only the regular Swing border.
     */
    var borderColor: Color? = null

    init {
        // Making the panel non-opaque lets the area outside the rounded corners show what lies
        // beneath, instead of a square fill.
        isOpaque = false
    }

    override fun paintComponent(graphics: Graphics) {
        val canvas = graphics.create() as Graphics2D
        canvas.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        canvas.color = background
        canvas.fillRoundRect(0, 0, width - 1, height - 1, radius, radius)
        canvas.dispose()
        // Because the panel is not opaque, the super call does not fill the background again, so
        // the rounded fill stays visible.
        super.paintComponent(graphics)
    }

    override fun paintBorder(graphics: Graphics) {
        super.paintBorder(graphics)
        borderColor?.let { color ->
            val canvas = graphics.create() as Graphics2D
            canvas.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            canvas.color = color
            canvas.drawRoundRect(0, 0, width - 1, height - 1, radius, radius)
            canvas.dispose()
        }
    }
}
