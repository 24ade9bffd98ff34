/*
 * Shows a modal list of capture windows taken from a desktop UI state, narrows it with a search
 * query, and passes the chosen window id back through onSelect. open renders the current state,
 * turns loading on and shows the dialog; the first windowOpened event then calls onRefresh, and
 * the caller is expected to answer with render, which replaces the list, prunes cached previews,
 * refilters and ends loading. Previews come from two sources: PNG thumbnails decoded and cached
 * per window id for the cell renderer, and a native thumbnail host refreshed after moves, resizes,
 * scrolls and filter changes.
 */
package com.velvitix.windows.app.ui.legacy

import com.velvitix.windows.app.ui.state.WindowsCaptureWindowUiState
import com.velvitix.windows.app.ui.state.WindowsDesktopUiState
import java.awt.BorderLayout
import java.awt.Dialog
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Window
import java.awt.event.ActionEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.DefaultListModel
import javax.swing.ImageIcon
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextField
import javax.swing.ListSelectionModel
import javax.swing.SwingUtilities
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

/**
 * Modal picker for capture windows with a search field and live previews.
 */
internal class WindowsLegacyCaptureWindowBrowser(
    owner: Window,
    private val onRefresh: () -> Unit,
    private val onSelect: (String) -> Unit,
) {
    private val dialog = JDialog(owner, "选择游戏窗口", Dialog.ModalityType.APPLICATION_MODAL)
    private val search = JTextField()
    private val refreshButton = JButton("刷新")
    private val confirmButton = JButton("选择窗口")
    private val statusLabel = JLabel("正在加载窗口预览…")
    private val model = DefaultListModel<WindowsCaptureWindowUiState>()
    private val list = JList(model)
    private val scrollPane = JScrollPane(list)
    /**
     * Created lazily, on the first native refresh, availability check or close.
     */
    private val nativePreviews by lazy { WindowsLegacyDwmThumbnailHost(dialog, list) }
    /**
     * Keyed by window id; each entry stores the hash of the PNG bytes its icon was decoded from.
     */
    private val previewCache = linkedMapOf<String, CachedPreview>()

    private var allWindows: List<WindowsCaptureWindowUiState> = emptyList()
    private var filteredWindows: List<WindowsCaptureWindowUiState> = emptyList()
    private var selectedId: String? = null
    private var loading = false
    /**
     * Set by open just before showing and consumed by the first windowOpened, so onRefresh runs
     * once per open call.
     */
    private var initialRefreshPending = false

    init {
        dialog.defaultCloseOperation = JDialog.DISPOSE_ON_CLOSE
        dialog.minimumSize = Dimension(760, 540)
        dialog.contentPane = buildContent()
        dialog.rootPane.defaultButton = confirmButton
        // Enter confirms from anywhere in the dialog, including while focus is in the search
        // field.
        dialog.rootPane.registerKeyboardAction(
            { confirmSelection() },
            javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
            javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW,
        )
        dialog.rootPane.registerKeyboardAction(
            { dialog.dispose() },
            javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW,
        )
        dialog.addWindowListener(object : java.awt.event.WindowAdapter() {
            override fun windowOpened(event: java.awt.event.WindowEvent?) {
                if (!initialRefreshPending) return
                initialRefreshPending = false
                search.requestFocusInWindow()
                onRefresh()
            }

            override fun windowClosed(event: java.awt.event.WindowEvent?) {
                // Runs on every dispose path: Cancel, Escape, the close box and confirmSelection.
                nativePreviews.close()
            }
        })
        // Native previews depend on the dialog's placement, so every move or resize schedules a
        // refresh.
        dialog.addComponentListener(object : java.awt.event.ComponentAdapter() {
            override fun componentMoved(event: java.awt.event.ComponentEvent?) =
                scheduleNativePreviewRefresh()

            override fun componentResized(event: java.awt.event.ComponentEvent?) =
                scheduleNativePreviewRefresh()
        })
    }

    fun open(state: WindowsDesktopUiState) {
        render(state)
        // Loading stays on until the caller delivers fresh results through render.
        setLoading(true)
        dialog.pack()
        // pack first, then a fixed 900x650 size that is above the 760x540 minimum.
        dialog.setSize(900, 650)
        dialog.setLocationRelativeTo(dialog.owner)
        initialRefreshPending = true
        // The dialog is application-modal, so this call blocks until it is disposed;
        // initialRefreshPending must already be set for windowOpened to see it.
        dialog.isVisible = true
    }

    fun render(state: WindowsDesktopUiState) {
        allWindows = state.captureWindows
        selectedId = state.selectedCaptureWindowId
        // 窗口刷新后仍存在的旧句柄保留缓存；已关闭或被系统回收的句柄释放图像。
        previewCache.keys.retainAll(allWindows.mapTo(linkedSetOf()) { it.id })
        applyFilter()
        setLoading(false)
        // A message supplied by the state wins; otherwise the text depends on the window count and
        // native preview support, e.g. three windows with support available give the search hint
        // with the count 3.
        val message = state.captureWindowMessage ?: when {
            allWindows.isEmpty() -> "没有找到可选择的普通窗口"
            !nativePreviews.isAvailable() -> "找到 ${allWindows.size} 个窗口；当前系统将在选中后尝试加载预览"
            else -> "找到 ${allWindows.size} 个窗口，支持标题或进程名搜索"
        }
        statusLabel.text = message
        scheduleNativePreviewRefresh()
    }

    fun setLoading(value: Boolean) {
        loading = value
        refreshButton.isEnabled = !value
        // Confirm needs both an idle state and a selected row.
        confirmButton.isEnabled = !value && list.selectedValue != null
        // Turning loading off leaves the status text alone; render sets its own message right
        // after.
        if (value) statusLabel.text = "正在加载窗口预览…"
    }

    fun isShowing(): Boolean = dialog.isShowing

    private fun buildContent(): JPanel {
        styleLegacyButton(refreshButton)
        styleLegacyButton(confirmButton, primary = true)
        search.background = LegacyUiColors.CARD
        search.foreground = LegacyUiColors.TEXT_PRIMARY
        search.caretColor = LegacyUiColors.ACCENT
        search.font = legacyUiFont(14f)
        search.border = BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(LegacyUiColors.BORDER),
            BorderFactory.createEmptyBorder(10, 12, 10, 12),
        )
        search.toolTipText = "搜索窗口标题或应用进程"
        // Every edit reapplies the filter immediately, with no debounce.
        search.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(event: DocumentEvent?) = applyFilter()
            override fun removeUpdate(event: DocumentEvent?) = applyFilter()
            override fun changedUpdate(event: DocumentEvent?) = applyFilter()
        })
        // Up and Down move the list selection while keyboard focus stays in the search field.
        search.getInputMap(javax.swing.JComponent.WHEN_FOCUSED).put(
            javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "nextWindow",
        )
        search.getInputMap(javax.swing.JComponent.WHEN_FOCUSED).put(
            javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "previousWindow",
        )
        search.actionMap.put("nextWindow", object : AbstractAction() {
            override fun actionPerformed(event: ActionEvent?) {
                if (model.isEmpty) return
                // Clamped to the last row: with five rows, index 4 stays 4; with no selection
                // (-1), Down selects row 0.
                list.selectedIndex = (list.selectedIndex + 1).coerceAtMost(model.size() - 1)
                list.ensureIndexIsVisible(list.selectedIndex)
            }
        })
        search.actionMap.put("previousWindow", object : AbstractAction() {
            override fun actionPerformed(event: ActionEvent?) {
                if (model.isEmpty) return
                // From index 0 or from no selection, Up lands on row 0.
                list.selectedIndex = (list.selectedIndex - 1).coerceAtLeast(0)
                list.ensureIndexIsVisible(list.selectedIndex)
            }
        })
        refreshButton.addActionListener {
            setLoading(true)
            onRefresh()
        }
        confirmButton.addActionListener { confirmSelection() }

        list.selectionMode = ListSelectionModel.SINGLE_SELECTION
        // A fixed height lets the list skip measuring each cell through the renderer.
        list.fixedCellHeight = 142
        // The renderer fetches icons through previewIcon, so decoding happens during painting and
        // is served from the cache on repaint.
        list.cellRenderer = CaptureWindowRenderer(::previewIcon)
        list.background = LegacyUiColors.PAGE
        list.addListSelectionListener { event ->
            if (!event.valueIsAdjusting) confirmButton.isEnabled = !loading && list.selectedValue != null
        }
        list.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(event: MouseEvent) {
                // The first click of a double-click has already selected the row being confirmed.
                if (event.clickCount == 2 && list.selectedValue != null) confirmSelection()
            }
        })

        val root = JPanel(BorderLayout(0, 12)).apply {
            background = LegacyUiColors.PAGE
            border = BorderFactory.createEmptyBorder(16, 18, 16, 18)
        }
        root.add(JPanel(BorderLayout(10, 0)).apply {
            isOpaque = false
            add(search, BorderLayout.CENTER)
            add(refreshButton, BorderLayout.EAST)
        }, BorderLayout.NORTH)
        scrollPane.border = BorderFactory.createLineBorder(LegacyUiColors.BORDER)
        scrollPane.viewport.background = LegacyUiColors.PAGE
        scrollPane.verticalScrollBar.unitIncrement = 18
        // Scrolling changes which rows are visible, so the native previews are recomputed.
        scrollPane.viewport.addChangeListener { scheduleNativePreviewRefresh() }
        root.add(scrollPane, BorderLayout.CENTER)
        root.add(JPanel(BorderLayout(12, 0)).apply {
            isOpaque = false
            statusLabel.foreground = LegacyUiColors.TEXT_MUTED
            statusLabel.font = legacyUiFont(12f)
            add(statusLabel, BorderLayout.CENTER)
            add(JPanel(FlowLayout(FlowLayout.RIGHT, 8, 0)).apply {
                isOpaque = false
                add(JButton("取消").apply {
                    styleLegacyButton(this)
                    addActionListener { dialog.dispose() }
                })
                add(confirmButton)
            }, BorderLayout.EAST)
        }, BorderLayout.SOUTH)
        return root
    }

    private fun applyFilter() {
        // The live list selection takes priority; the state's selected id covers the first render,
        // when the list is still empty.
        val previous = list.selectedValue?.id ?: selectedId
        filteredWindows = filterLegacyCaptureWindows(allWindows, search.text)
        // Clearing the model also clears the selection, which is why the previous id was captured
        // first.
        model.clear()
        filteredWindows.forEach(model::addElement)
        val newIndex = filteredWindows.indexOfFirst { it.id == previous }
        when {
            newIndex >= 0 -> list.selectedIndex = newIndex
            // If the previous window is filtered out, the first match is selected; with no matches
            // the selection stays empty.
            filteredWindows.isNotEmpty() -> list.selectedIndex = 0
        }
        if (list.selectedIndex >= 0) list.ensureIndexIsVisible(list.selectedIndex)
        confirmButton.isEnabled = !loading && list.selectedValue != null
        scheduleNativePreviewRefresh()
    }

    private fun confirmSelection() {
        // Enter and double-click bypass the disabled button, so the loading check is repeated
        // here.
        if (loading) return
        val selected = list.selectedValue ?: return
        // The dialog is closed before the id leaves, so onSelect runs with the picker already
        // gone.
        dialog.dispose()
        onSelect(selected.id)
    }

    private fun scheduleNativePreviewRefresh() {
        // Does nothing while the dialog is hidden; when it runs, the deferred call uses whatever
        // filteredWindows holds at that moment.
        if (!dialog.isShowing) return
        SwingUtilities.invokeLater { nativePreviews.refresh(filteredWindows) }
    }

    private fun previewIcon(window: WindowsCaptureWindowUiState): ImageIcon? {
        // Windows without thumbnail bytes get no icon and no cache entry.
        val bytes = window.thumbnailPng ?: return null
        val hash = bytes.contentHashCode()
        // A cached icon is reused only while the hash matches, so new bytes for the same id are
        // decoded again.
        previewCache[window.id]?.takeIf { it.contentHash == hash }?.let { return it.icon }
        val icon = runCatching {
            // Unreadable formats (null from ImageIO) and exceptions both yield null, and that null
            // is cached so broken bytes are not re-decoded on every paint.
            val image = ImageIO.read(ByteArrayInputStream(bytes)) ?: return@runCatching null
            ImageIcon(scaleToFit(image, 220, 124))
        }.getOrNull()
        previewCache[window.id] = CachedPreview(hash, icon)
        return icon
    }

    private fun scaleToFit(source: BufferedImage, maxWidth: Int, maxHeight: Int): java.awt.Image {
        // The smaller ratio keeps the aspect ratio: 1920x1080 into 220x124 uses 0.1146, giving
        // 220x123.
        val scale = minOf(maxWidth.toDouble() / source.width, maxHeight.toDouble() / source.height)
        // Very thin images still get at least one pixel on each side.
        val width = (source.width * scale).toInt().coerceAtLeast(1)
        val height = (source.height * scale).toInt().coerceAtLeast(1)
        return source.getScaledInstance(width, height, java.awt.Image.SCALE_SMOOTH)
    }

    /**
     * icon is nullable so failed decodes are remembered alongside their hash.
     */
    private data class CachedPreview(
        val contentHash: Int,
        val icon: ImageIcon?,
    )
}

fun filterLegacyCaptureWindows(
    windows: List<WindowsCaptureWindowUiState>,
    query: String,
): List<WindowsCaptureWindowUiState> {
    // An empty or whitespace-only query returns the input list unchanged.
    val trimmed = query.trim()
    if (trimmed.isEmpty()) return windows
    // A case-insensitive match on the title, display name or process name keeps a window; a null
    // process name never matches a non-empty query.
    return windows.filter { window ->
        window.title.contains(trimmed, ignoreCase = true) ||
            window.displayName.contains(trimmed, ignoreCase = true) ||
            window.processName.orEmpty().contains(trimmed, ignoreCase = true)
    }
}
