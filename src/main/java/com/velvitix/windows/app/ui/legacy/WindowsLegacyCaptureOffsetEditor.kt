/*
 * Shows a modeless dialog where four sliders set the top, bottom, left and right capture offsets
 * over a live preview of a captured window. Moving a slider updates the labels and the shaded
 * overlay at once, and a 350 ms single-shot timer reports the offsets to onOffsetChange only after
 * dragging pauses. A coroutine in the caller's scope polls loadPreview once a second and hands
 * decoded thumbnails to the Swing thread. There, source, sourceWidth and sourceHeight are the
 * shared state read by painting and the status text. Closing the dialog cancels polling, stops the
 * timer and flushes any unsaved change.
 */
package com.velvitix.windows.app.ui.legacy

import com.velvitix.recognition.windows.capture.WindowsCaptureOffsets
import com.velvitix.windows.app.runtime.WindowsCaptureWindowOption
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GridLayout
import java.awt.Graphics
import java.awt.Window
import java.awt.event.WindowEvent
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.util.concurrent.CancellationException
import javax.imageio.ImageIO
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSlider
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.WindowConstants
import java.awt.event.WindowAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Returns as soon as the dialog is visible, because the dialog is modeless; from then on all work
 * happens in listeners, the timer and the polling job.
 */
fun showWindowsLegacyCaptureOffsetEditor(
    owner: Window, scope: CoroutineScope, initialOffsets: WindowsCaptureOffsets, loadPreview: suspend () -> WindowsCaptureWindowOption?, onOffsetChange: (WindowsCaptureOffsets) -> Unit
) {
    val dialog = JDialog(owner, "\u6e38\u620f\u753b\u9762\u5bf9\u9f50")
    val initialNormalized = initialOffsets.sanitized()
    // Slider order is top, bottom, left, right, and offsetsFromSliders, names, labels and the
    // reset button all index by that same order.
    val sliders = listOf(initialNormalized.top, initialNormalized.bottom, initialNormalized.left, initialNormalized.right).map { JSlider(0, 256, it) }
    val names = listOf("\u9876\u90e8", "\u5e95\u90e8", "\u5de6\u4fa7", "\u53f3\u4fa7")
    val labels = names.map { JLabel().apply { preferredSize = Dimension(90, 24) } }
    val status = JLabel()
    var source: BufferedImage? = null
    // sourceWidth and sourceHeight are the native capture size reported with the thumbnail, not
    // the decoded image's pixel size; zero means no preview has arrived yet. dirty marks a slider
    // change not yet passed to onOffsetChange.
    var sourceWidth = 0; var sourceHeight = 0; var dirty = false
    fun offsetsFromSliders() = WindowsCaptureOffsets(sliders[0].value, sliders[1].value, sliders[2].value, sliders[3].value)
    val preview = object : JPanel() {
        override fun paintComponent(graphics: Graphics) {
            super.paintComponent(graphics)
            val bitmap = source ?: return
            // Fits the image inside the panel and centres it; a 1920×1080 image in a 540×310 panel
            // gives scale 0.28125, a 540×303 drawing, left 0 and top 3.
            val scale = minOf(width.toDouble() / bitmap.width, height.toDouble() / bitmap.height)
            val drawWidth = (bitmap.width * scale).toInt(); val drawHeight = (bitmap.height * scale).toInt()
            val left = (width - drawWidth) / 2; val top = (height - drawHeight) / 2
            // Offsets are applied against the native size and then mapped into drawn pixels; the
            // Long math avoids overflow and coerceAtLeast(1) avoids division by zero. For example,
            // top 54 on a 1080-high source with drawHeight 303 gives 303*54/1080 = 15.
            val offsets = offsetsFromSliders().applied(sourceWidth, sourceHeight)
            val nativeTop = (drawHeight.toLong() * offsets.top / sourceHeight.coerceAtLeast(1)).toInt()
            val nativeBottom = (drawHeight.toLong() * offsets.bottom / sourceHeight.coerceAtLeast(1)).toInt()
            val nativeLeft = (drawWidth.toLong() * offsets.left / sourceWidth.coerceAtLeast(1)).toInt()
            val nativeRight = (drawWidth.toLong() * offsets.right / sourceWidth.coerceAtLeast(1)).toInt()
            graphics.drawImage(bitmap, left, top, drawWidth, drawHeight, null)
            // Translucent bands shade the cut margins; the side bands span only between the top
            // and bottom bands, so the corners are not darkened twice.
            graphics.color = Color(0, 0, 0, 170)
            graphics.fillRect(left, top, drawWidth, nativeTop)
            graphics.fillRect(left, top + drawHeight - nativeBottom, drawWidth, nativeBottom)
            graphics.fillRect(left, top + nativeTop, nativeLeft, drawHeight - nativeTop - nativeBottom)
            graphics.fillRect(left + drawWidth - nativeRight, top + nativeTop, nativeRight, drawHeight - nativeTop - nativeBottom)
            graphics.color = Color.CYAN
            // The cyan outline marks the kept area. The -1 keeps the right and bottom edges inside
            // it, and coerceAtLeast(0) keeps the size non-negative when the offsets meet or cross.
            graphics.drawRect(left + nativeLeft, top + nativeTop, (drawWidth - nativeLeft - nativeRight - 1).coerceAtLeast(0), (drawHeight - nativeTop - nativeBottom - 1).coerceAtLeast(0))
        }
    }.apply { preferredSize = Dimension(540, 310); background = Color(25, 30, 40) }
    fun updateText() {
        // The status shows the remaining native area, so a width of 1920 with left 10 and right 10
        // reads 1900. A loading message replaces it until a thumbnail sets sourceHeight.
        val scaled = offsetsFromSliders().applied(sourceWidth, sourceHeight)
        labels.forEachIndexed { index, label -> label.text = "${names[index]} ${sliders[index].value} px" }
        status.text = if (sourceHeight > 0) "\u8bc6\u522b\u8303\u56f4 ${sourceWidth - scaled.left - scaled.right} \u00d7 ${sourceHeight - scaled.top - scaled.bottom} px" else "\u6b63\u5728\u83b7\u53d6\u6e38\u620f\u753b\u9762\u2026"
        preview.repaint()
    }
    // Restarting on every change debounces saves, so onOffsetChange fires once, 350 ms after the
    // last move, and clears dirty.
    val saveTimer = Timer(350) { dirty = false; onOffsetChange(offsetsFromSliders()) }.apply { isRepeats = false }
    sliders.forEach { slider -> slider.addChangeListener { dirty = true; updateText(); saveTimer.restart() } }
    val panel = JPanel(BorderLayout(8,8)); panel.border = BorderFactory.createEmptyBorder(12,12,12,12)
    val top = JPanel(BorderLayout()); top.add(status,BorderLayout.NORTH)
    val controls = JPanel(GridLayout(4,1)); sliders.forEachIndexed { index, slider -> controls.add(JPanel(BorderLayout()).apply { add(labels[index],BorderLayout.WEST); add(slider,BorderLayout.CENTER) }) }
    top.add(controls,BorderLayout.CENTER); panel.add(top,BorderLayout.NORTH); panel.add(preview,BorderLayout.CENTER)
    panel.add(JPanel(BorderLayout()).apply { add(JLabel("\u62d6\u52a8\u6ed1\u5757\u5bf9\u9f50\u6e38\u620f\u753b\u9762\u56db\u8fb9\uff0c0 px \u4fdd\u7559\u8be5\u8fb9\u3002"),BorderLayout.NORTH); add(JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
        // Each slider whose value changes fires its listener, so a reset counts as an edit and is
        // saved through the timer.
        add(JButton("\u6062\u590d\u9ed8\u8ba4").apply { addActionListener { val defaults=WindowsCaptureOffsets(); listOf(defaults.top,defaults.bottom,defaults.left,defaults.right).forEachIndexed { i,value -> sliders[i].value = value } } })
        add(JButton("\u5b8c\u6210").apply { addActionListener { dialog.dispose() } })
    }, BorderLayout.SOUTH) }, BorderLayout.SOUTH)
    // updateText runs before the dialog is shown so the labels and status are filled on first
    // paint.
    dialog.contentPane=panel; dialog.defaultCloseOperation=WindowConstants.DISPOSE_ON_CLOSE; dialog.isAlwaysOnTop=true; dialog.pack(); dialog.setLocationRelativeTo(owner); updateText(); dialog.isVisible=true
    // Reloads the preview thumbnail once a second until the dialog is closed.
    val refreshJob = scope.launch { while (isActive) { val option = try { loadPreview() } catch (e: CancellationException) { throw e } catch (e: Exception) { null }; val thumb = option?.thumbnail; val image = thumb?.let { runCatching { ImageIO.read(ByteArrayInputStream(it.pngBytes)) }.getOrNull() }; SwingUtilities.invokeLater { if (dialog.isDisplayable && thumb != null && image != null) { source = image; sourceWidth = thumb.sourceWidth; sourceHeight = thumb.sourceHeight; updateText() } }; delay(1000) } }
    // windowClosed fires after dispose, whether from the finish button or the close box. The timer
    // is stopped before the dirty check, so a pending save becomes one direct call. Late
    // thumbnails are dropped by the isDisplayable check.
    dialog.addWindowListener(object: WindowAdapter(){ override fun windowClosed(event: WindowEvent) { refreshJob.cancel(); saveTimer.stop(); if(dirty) onOffsetChange(offsetsFromSliders()) } })
}
