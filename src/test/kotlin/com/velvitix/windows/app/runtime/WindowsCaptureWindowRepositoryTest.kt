/*
 * Opens a real, undecorated AWT frame of a known colour. It checks that
 * WindowsCaptureWindowRepository lists the frame by title and captures a preview of the frame's
 * size whose centre pixel is near that colour. It then wraps a real backend so that the first
 * nextFrame returns null, and expects a preview all the same. A display is needed.
 */
package com.velvitix.windows.app.runtime

import com.velvitix.recognition.windows.capture.WindowsCaptureBackendFactory
import com.velvitix.recognition.windows.capture.WindowsGraphicsCaptureBackend
import java.awt.Color
import java.awt.Frame
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class WindowsCaptureWindowRepositoryTest {
    @Test
    fun `a window on the display is listed and captured with its own pixels`() {
        val window = Frame("known pixels").apply {
            isUndecorated = true
            background = Color(200, 30, 40)
            setBounds(40, 40, 200, 120)
            isVisible = true
        }
        try {
            // Gives the frame 700 ms to appear and paint before it is listed.
            Thread.sleep(700)
            val repository = WindowsCaptureWindowRepository()
            val option = repository.listCaptureWindows().single { it.title == "known pixels" }
            val thumbnail = repository.loadCaptureWindowPreview(option.id)!!.thumbnail!!
            // 200 by 120 is the setBounds size; because the frame is undecorated, no title bar is
            // added around it.
            assertEquals(200 to 120, thumbnail.sourceWidth to thumbnail.sourceHeight)
            val image = ImageIO.read(thumbnail.pngBytes.inputStream())
            val centre = Color(image.getRGB(image.width / 2, image.height / 2))
            // Loose bounds around 200, 30, 40 leave room for colour conversion in the capture.
            assertTrue(centre.red > 180 && centre.green < 60 && centre.blue < 70, centre.toString())

            // A first wait that brings no frame is retried, so a late first frame still gives a preview.
            val lateFirstFrame = WindowsCaptureWindowRepository(selectedPreviewBackendFactory = {
                val backend = WindowsCaptureBackendFactory().create()
                object : WindowsGraphicsCaptureBackend by backend {
                    var waits = 0
                    // Only the first call returns null; later calls, and every other member, go to
                    // the real backend through the by delegation.
                    override fun nextFrame(timeoutMs: Long) = if (waits++ == 0) null else backend.nextFrame(timeoutMs)
                }
            })
            assertNotNull(lateFirstFrame.loadCaptureWindowPreview(option.id)!!.thumbnail)
        } finally {
            window.dispose()
        }
    }
}
