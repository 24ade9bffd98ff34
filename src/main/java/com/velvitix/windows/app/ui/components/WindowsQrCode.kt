/*
 * Shows a QR code for a string inside a fixed-size box, or the given error text when encoding
 * fails. createQrImage uses ZXing to encode the string into a square bit matrix and paints it
 * black on white into an RGB image. The composable caches that image for each content value and
 * shows it in a Swing label through SwingPanel.
 */
package com.velvitix.windows.app.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

import java.awt.image.BufferedImage

import javax.swing.ImageIcon
import javax.swing.JLabel

@Composable
fun WindowsQrCode(
    content: String,
    contentDescription: String,
    modifier: Modifier = Modifier,
    size: Dp = 240.dp,
    errorText: String
) {
    // The image is rebuilt only when content changes, and it is drawn at createQrImage's default
    // of 240 pixels whatever size is passed. Any exception from encoding, including the
    // blank-content check, becomes null, so the error text is shown instead.
    val image = remember(content) {
        runCatching { createQrImage(content) }.getOrNull()
    }

    Box(
        modifier = modifier.size(size),
        contentAlignment = Alignment.Center
    ) {
        if (image == null) {
            Text(errorText)
        } else {
            // The factory builds the label once. Update sets the current image as its icon on
            // later recompositions, so a new content value reaches the existing label.
            SwingPanel(
                background = Color.White,
                modifier = Modifier.size(size),
                factory = {
                    JLabel(ImageIcon(image)).apply {
                        horizontalAlignment = JLabel.CENTER
                        verticalAlignment = JLabel.CENTER
                        accessibleContext.accessibleName = contentDescription
                    }
                },
                update = {
                    it.icon = ImageIcon(image)
                }
            )
        }
    }
}

internal fun createQrImage(content: String, pixels: Int = 240): BufferedImage {
    // Blank input throws IllegalArgumentException, which the caller's runCatching turns into the
    // error text.
    require(content.isNotBlank()) { "QR content must not be blank" }

    // UTF-8 lets non-ASCII text encode, level M sets medium error correction, and margin 1 keeps a
    // one-module quiet zone. ZXing scales the modules to fill pixels by pixels.
    val matrix = QRCodeWriter().encode(
        content,
        BarcodeFormat.QR_CODE,
        pixels,
        pixels,
        mapOf(
            EncodeHintType.CHARACTER_SET to "UTF-8",
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.MARGIN to 1
        )
    )

    val image = BufferedImage(pixels, pixels, BufferedImage.TYPE_INT_RGB)
    for (y in 0 until pixels) {
        for (x in 0 until pixels) {
            // matrix.get takes the column and then the row. Set bits become black and clear bits
            // white.
            image.setRGB(x, y, if (matrix.get(x, y)) 0x000000 else 0xFFFFFF)
        }
    }
    return image
}
