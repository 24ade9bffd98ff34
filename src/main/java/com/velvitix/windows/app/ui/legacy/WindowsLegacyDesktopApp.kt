/*
 * Starts the Swing desktop window and supplies the shared helpers its screens use: overlay
 * placement, palettes, fonts, button styling, price text, QR image decoding and combo-box filling.
 * runWindowsLegacyDesktopApp builds an analytics instance, a controller and the window on the
 * event dispatch thread, then blocks its caller on a latch until the window or a startup failure
 * releases it. The global font and colour defaults must be installed before any component is
 * created, which is why they run inside that same startup task.
 */
package com.velvitix.windows.app.ui.legacy

import com.velvitix.windows.app.WindowsStartupDiagnostics
import com.velvitix.windows.app.analytics.createWindowsSlsAnalytics
import com.velvitix.windows.app.payment.WindowsMembershipPaymentAdapter
import com.velvitix.windows.app.ui.controller.WindowsDesktopUiController

import java.awt.Color
import java.awt.Dimension
import java.awt.Font
import java.awt.Image
import java.awt.Point
import java.awt.Rectangle
import java.io.ByteArrayInputStream
import java.util.Base64
import java.util.Locale
import java.util.Vector
import java.util.concurrent.CountDownLatch

import javax.imageio.ImageIO
import javax.swing.BorderFactory
import javax.swing.DefaultComboBoxModel
import javax.swing.ImageIcon
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JOptionPane
import javax.swing.JPasswordField
import javax.swing.JTextField
import javax.swing.SwingUtilities
import javax.swing.UIManager
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.plaf.FontUIResource

/**
 * Blocks the calling thread on the latch, so calling this from the event dispatch thread would
 * stall that thread before the queued startup task could run. The window receives the latch.
 */
fun runWindowsLegacyDesktopApp(onWindowReady: () -> Unit = {}) {
    WindowsStartupDiagnostics.record("swing_bootstrap_started")
    val closed = CountDownLatch(1)
    SwingUtilities.invokeLater {
        runCatching {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName())
            installLegacyUiDefaults()
            val analytics = createWindowsSlsAnalytics()
            val controller = WindowsDesktopUiController(
                membershipPaymentPort = WindowsMembershipPaymentAdapter(
                    analytics = analytics,
                ),
                luaBusinessEventSink = { name, params -> analytics.track(name, params) },
            )
            WindowsLegacyDesktopWindow(controller, analytics, closed).show(onWindowReady)
        }.onFailure { error ->
            WindowsStartupDiagnostics.recordFailure("startup-exception", error)
            // Falls back to the exception's class name when it has no message.
            JOptionPane.showMessageDialog(null, error.message ?: error.javaClass.simpleName, "AI扑克记牌器启动失败", JOptionPane.ERROR_MESSAGE)
            // Releases the latch so the blocked caller returns even though no window exists.
            closed.countDown()
        }
    }
    closed.await()
}

/**
 * Several document events in one edit, such as the removal and insertion of a replace, schedule
 * only one callback. The text is read when that callback runs, so it reflects the final state of
 * the field.
 */
fun JPasswordField.onLegacyVerificationCodeEdited(onEdit: (String) -> Unit) {
    // Coalesces several document events into a single callback on the next EDT turn.
    var pending = false
    document.addDocumentListener(object : DocumentListener {
        override fun changedUpdate(event: DocumentEvent) = scheduleEdit()
        override fun insertUpdate(event: DocumentEvent) = scheduleEdit()
        override fun removeUpdate(event: DocumentEvent) = scheduleEdit()
        private fun scheduleEdit() {
            if (pending) return
            pending = true
            SwingUtilities.invokeLater {
                pending = false
                onEdit(String(this@onLegacyVerificationCodeEdited.password))
            }
        }
    })
}

/**
 * Example: on a 1920x1080 screen at 0,0 with a 400x300 capture at 1500,100 and a 300x200 overlay,
 * the right side gives x=1908, which ends at 2208 and does not fit. The left side gives
 * x=1500-300-8=1192, which is accepted, so the result is 1192,100.
 */
fun legacyOverlayLocation(
    captureBounds: Rectangle,
    overlaySize: Dimension,
    screenBounds: Rectangle,
    gap: Int = 8,
): Point {
    // coerceAtLeast keeps maxX at or above screen.x when the overlay is wider than the screen, so
    // the later coerceIn calls never get an inverted range.
    val maxX = (screenBounds.x + screenBounds.width - overlaySize.width).coerceAtLeast(screenBounds.x)
    val maxY = (screenBounds.y + screenBounds.height - overlaySize.height).coerceAtLeast(screenBounds.y)

    // Prefer right, then left, then below, then above the capture window; otherwise clamp onto the screen.
    val right = Point(captureBounds.x + captureBounds.width + gap, captureBounds.y)
    // The right and left placements keep the capture's y as it is; only the below, above and
    // fallback cases clamp a coordinate.
    if (right.x + overlaySize.width <= screenBounds.x + screenBounds.width) return right

    val left = Point(captureBounds.x - overlaySize.width - gap, captureBounds.y)
    if (left.x >= screenBounds.x) return left

    val below = Point(captureBounds.x, captureBounds.y + captureBounds.height + gap)
    if (below.y + overlaySize.height <= screenBounds.y + screenBounds.height) {
        return Point(below.x.coerceIn(screenBounds.x, maxX), below.y)
    }

    val above = Point(captureBounds.x, captureBounds.y - overlaySize.height - gap)
    if (above.y >= screenBounds.y) {
        return Point(above.x.coerceIn(screenBounds.x, maxX), above.y)
    }

    return Point(
        captureBounds.x.coerceIn(screenBounds.x, maxX),
        captureBounds.y.coerceIn(screenBounds.y, maxY),
    )
}

/**
 * Both branches pass eight colours in the same constructor order, with the light and dark variants
 * differing only in values.
 */
internal fun legacyOverlayPalette(light: Boolean): LegacyOverlayPalette = if (light) {
    LegacyOverlayPalette(
        Color(255, 253, 248),
        Color(232, 221, 202),
        Color(184, 170, 145),
        Color(41, 37, 31),
        Color(76, 69, 59),
        Color(138, 130, 118),
        Color(215, 193, 156),
        Color(40, 32, 21),
    )
} else {
    LegacyOverlayPalette(
        Color(26, 26, 26),
        Color(81, 81, 81),
        Color(89, 89, 89),
        Color.WHITE,
        Color(240, 240, 240),
        Color(102, 102, 102),
        Color(255, 227, 149),
        Color(20, 20, 20),
    )
}

/**
 * The size is truncated to an int, so 12.5f gives a 12-point font. legacyBrandFont keeps the
 * fractional size through deriveFont.
 */
fun legacyUiFont(size: Float, style: Int = Font.PLAIN): Font = Font("Microsoft YaHei", style, size.toInt())
/**
 * Falls back to the UI font when the brand font resource could not be loaded.
 */
fun legacyBrandFont(size: Float, style: Int = Font.PLAIN): Font = legacyBrandFontBase?.deriveFont(style, size) ?: legacyUiFont(size, style)

private fun installLegacyUiDefaults() {
    // The font is wrapped in FontUIResource so Swing treats it as a look-and-feel default rather
    // than a value set on one component.
    val font = FontUIResource(legacyUiFont(13f))
    listOf("Button.font","CheckBox.font","ComboBox.font","Label.font","Menu.font","MenuItem.font","OptionPane.font","PasswordField.font","TextArea.font","TextField.font","ToolTip.font").forEach {
        UIManager.put(it, font)
    }
    UIManager.put("ComboBox.background", LegacyUiColors.CARD)
    UIManager.put("ComboBox.foreground", LegacyUiColors.TEXT_PRIMARY)
    UIManager.put("ComboBox.selectionBackground", LegacyUiColors.BORDER_DARK)
    UIManager.put("ComboBox.selectionForeground", LegacyUiColors.TEXT_PRIMARY)
    UIManager.put("List.background", LegacyUiColors.CARD)
    UIManager.put("List.foreground", LegacyUiColors.TEXT_PRIMARY)
    UIManager.put("List.selectionBackground", LegacyUiColors.BORDER_DARK)
    UIManager.put("List.selectionForeground", LegacyUiColors.TEXT_PRIMARY)
    UIManager.put("ToolTip.background", LegacyUiColors.STATUS_SURFACE)
    UIManager.put("ToolTip.foreground", LegacyUiColors.TEXT_PRIMARY)
}

private fun styleLegacyInput(combo: JComboBox<*>) {
    combo.ui = LegacyComboBoxUi()
    combo.preferredSize = Dimension(320, 40)
    combo.minimumSize = Dimension(160, 40)
    combo.background = LegacyUiColors.CARD
    combo.foreground = LegacyUiColors.TEXT_PRIMARY
    combo.font = legacyUiFont(13f)
    combo.border = BorderFactory.createCompoundBorder(
        BorderFactory.createLineBorder(LegacyUiColors.BORDER),
        BorderFactory.createEmptyBorder(0, 8, 0, 2),
    )
    val editor = combo.editor.editorComponent as? JTextField
    editor?.apply {
        isOpaque = true
        background = LegacyUiColors.CARD
        foreground = LegacyUiColors.TEXT_PRIMARY
        caretColor = LegacyUiColors.ACCENT
        border = BorderFactory.createEmptyBorder(0, 2, 0, 2)
    }
}

/**
 * An outline button keeps the card fill and shows its border, in the accent colour when it is also
 * primary or accent; destructive makes border and text error-red.
 */
fun styleLegacyButton(
    button: JButton,
    primary: Boolean = false,
    accent: Boolean = false,
    compact: Boolean = false,
    outline: Boolean = false,
    destructive: Boolean = false,
) {
    button.isFocusPainted = false
    button.ui = LegacyButtonUi()
    button.isOpaque = false
    button.isContentAreaFilled = false
    button.isRolloverEnabled = true
    button.font = legacyUiFont(if (compact) 12f else 13f, Font.BOLD)
    // outline is checked first, so an outline primary button keeps the card fill.
    button.background = when {
        outline -> LegacyUiColors.CARD
        primary -> LegacyUiColors.ACCENT
        accent -> LegacyUiColors.ACCENT
        else -> LegacyUiColors.CARD
    }
    button.foreground = when {
        destructive -> LegacyUiColors.ERROR
        outline && (primary || accent) -> LegacyUiColors.ACCENT
        primary || accent -> LegacyUiColors.SURFACE_DARK
        else -> LegacyUiColors.TEXT_PRIMARY
    }
    // The border colour is kept as a client property because the Swing border slot below holds
    // only empty padding.
    button.putClientProperty(
        LEGACY_BUTTON_BORDER_COLOR,
        when {
            destructive -> LegacyUiColors.ERROR
            primary || accent -> LegacyUiColors.ACCENT
            else -> LegacyUiColors.BORDER
        },
    )
    // Compact buttons get 6px vertical and 10px horizontal padding; the others get 9px and 15px.
    button.border = BorderFactory.createEmptyBorder(if (compact) 6 else 9, if (compact) 10 else 15, if (compact) 6 else 9, if (compact) 10 else 15)
}

/**
 * Unlike styleLegacyButton, this installs no custom button UI and fixes the preferred size at
 * 48x34.
 */
internal fun legacyToolbarButton(text: String, tooltip: String, action: () -> Unit): JButton = JButton(text).apply {
    toolTipText = tooltip
    isFocusPainted = false
    isOpaque = false
    isContentAreaFilled = false
    border = BorderFactory.createEmptyBorder(5, 9, 5, 9)
    preferredSize = Dimension(48, 34)
    font = legacyUiFont(11f, Font.BOLD)
    addActionListener { action() }
}

/**
 * Divides by 1000, so 19900 becomes "¥19.90". Locale.ROOT keeps the decimal point a dot whatever
 * the system locale is.
 */
internal fun formatPrice(value: Long): String = "¥" + String.format(Locale.ROOT, "%.2f", value / 1000.0)

internal fun decodeQr(value: String?): ImageIcon? = runCatching {
    val decoder = Base64.getDecoder()
    // Drops everything up to the first comma, such as a data-URI header. Input with no comma is
    // decoded whole, and null input returns null.
    val bytes = decoder.decode(value?.substringAfter(',') ?: return null)
    // ImageIO.read gives null for bytes it cannot read as an image. Invalid Base64 throws and
    // becomes null through getOrNull.
    val image = ImageIO.read(ByteArrayInputStream(bytes)) ?: return null
    ImageIcon(image.getScaledInstance(210, 210, Image.SCALE_SMOOTH))
}.getOrNull()

internal fun <T> setItems(combo: JComboBox<T>, values: List<T>, selected: T?) {
    // A DefaultComboBoxModel built from a non-empty list starts with its first item selected.
    combo.model = DefaultComboBoxModel(Vector(values))
    // null clears the selection. On a non-editable combo, a value not in the list is ignored, so
    // the first item stays selected.
    combo.selectedItem = selected
}
private const val LEGACY_BUTTON_BORDER_COLOR = "legacy.button.borderColor"
private const val USER_AGREEMENT_URL = "https://www.app.example/agreements/user-agreement.html"
private const val PRIVACY_POLICY_URL = "https://www.app.example/agreements/privacy-policy.html"

/**
 * Loaded once on first use. A missing resource yields null through the safe call, and a font parse
 * error yields null through getOrNull.
 */
private val legacyBrandFontBase: Font? by lazy {
    runCatching {
        WindowsLegacyPokerOverlay::class.java.classLoader
            .getResourceAsStream("fonts/dingtalk_jinbuti.ttf")
            ?.use { Font.createFont(Font.TRUETYPE_FONT, it) }
    }.getOrNull()
}
