/*
 * Downloads an image over a blocking connection, scales it to 280 by 280, and posts the result to
 * the Swing event thread to fill a dialog's label.
 */
package com.velvitix.windows.app.ui.legacy

import java.awt.Image
import java.awt.image.BufferedImage
import java.net.URL
import javax.imageio.ImageIO
import javax.swing.ImageIcon
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.SwingUtilities

private fun loadCustomerServiceQr(imageUrl: String, dialog: JDialog, imageLabel: JLabel) {
    // Any failure, including a timeout or an unreadable image, becomes a null icon.
    val icon = runCatching {
        val connection = URL(imageUrl).openConnection().apply {
            connectTimeout = 5000
            readTimeout = 8000
        }
        val image: BufferedImage? = connection.getInputStream().use { stream -> ImageIO.read(stream) }
        image?.getScaledInstance(280, 280, Image.SCALE_SMOOTH)?.let(::ImageIcon)
    }.getOrNull()
    SwingUtilities.invokeLater {
        // Skips the update once the dialog has been disposed.
        if (!dialog.isDisplayable) return@invokeLater
        imageLabel.icon = icon
        imageLabel.text = if (icon == null) "客服暂不可用，请稍后再试" else ""
    }
}
