/*
 * Shows a borderless Swing dialog beside the selected capture window that lists remaining card
 * counts and play records while recording runs, or after a recording that had started has failed.
 * update() builds a presentation from the UI state, reloads preferences and calls
 * renderPresentation(). That method fills one of three layouts: the card/record split, a status
 * panel, or a bare title bar when collapsed. Toolbar and menu edits go through
 * schedulePreferences(), which applies them and re-renders at once but hands them to
 * onPreferencesChange only after 350 ms without a further edit. The rendering flag keeps divider
 * moves made by code from being saved as a user ratio.
 */
package com.velvitix.windows.app.ui.legacy

import com.velvitix.windows.app.ui.overlay.WindowsPokerOverlayCardTone
import com.velvitix.windows.app.ui.overlay.WindowsPokerOverlayPhase
import com.velvitix.windows.app.ui.overlay.WindowsPokerOverlayPresentation
import com.velvitix.windows.app.ui.overlay.WindowsPokerOverlayPresentationBuilder
import com.velvitix.windows.app.ui.settings.WindowsPokerOverlayPreferences
import com.velvitix.windows.app.ui.settings.defaultPokerOverlayPreferences
import com.velvitix.windows.app.ui.state.WindowsDesktopUiState
import com.velvitix.windows.app.ui.state.WindowsRecordingState

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.GridLayout
import java.awt.Point
import java.awt.Rectangle
import java.awt.Toolkit
import java.awt.Window
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JCheckBoxMenuItem
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JSplitPane
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.Timer

/**
 * Overlay controller built around one dialog; onReset runs from the reset button,
 * onEditCaptureOffset receives the current preferences from the layout menu, and
 * onPreferencesChange receives sanitized preferences after the debounce.
 */
internal class WindowsLegacyPokerOverlay(
    owner: Window,
    private val onReset: () -> Unit,
    private val onPreferencesChange: (WindowsPokerOverlayPreferences) -> Unit,
    private val onEditCaptureOffset: (WindowsPokerOverlayPreferences) -> Unit,
) {
    /**
     * The dialog is undecorated, so there is no native title bar; moving it relies on
     * installDragSupport on the custom title bar.
     */
    private val dialog = JDialog(owner).apply {
        isUndecorated = true
        isAlwaysOnTop = true
        minimumSize = Dimension(320, 36)
    }
    private val root = JPanel(BorderLayout())
    private val titleBar = JPanel(BorderLayout(8, 0))
    private val title = JLabel("扑克记牌器")
    private val statusDot = JLabel("●")
    private val status = JLabel("等待开局")
    /**
     * Both grids start at 1x1, and renderCards/renderRecords replace the layout with one sized to
     * the current card and record counts.
     */
    private val cards = JPanel(GridLayout(1, 1, 0, 0))
    private val records = JPanel(GridLayout(1, 1, 0, 0))
    /**
     * Cards sit on the left and records on the right; the right side is hidden and the divider set
     * to 0 px when history is off.
     */
    private val split = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, cards, records)
    private val statusHeadline = JLabel("等待开局")
    private val statusDetail = JLabel("进入游戏房间后自动开始记牌")
    private val statusSurface = JPanel(BorderLayout(12, 0))
    private val resetButton = legacyToolbarButton("重置", "重置本局记牌") { onReset() }
    private val editButton = legacyToolbarButton("布局", "调整窗口布局") { showLayoutMenu() }
    private val themeButton = legacyToolbarButton("亮色", "切换亮色主题") { toggleTheme() }
    private val pinButton = legacyToolbarButton("置顶", "取消置顶") { togglePinned() }
    private val lockButton = legacyToolbarButton("锁定", "锁定位置") { toggleLocked() }
    private val collapseButton = legacyToolbarButton("收起", "收起") { toggleCollapsed() }
    private val layoutMenu = JPopupMenu()
    private val showHistoryItem = JCheckBoxMenuItem("显示出牌记录")

    // Debounces preference changes before handing them to the callback.
    private val preferenceTimer = Timer(350) {
        // Clearing the pending copy after delivery lets later update() calls take preferences from
        // the state again.
        pendingPreferences?.let(onPreferencesChange)
        pendingPreferences = null
    }.apply {
        // One-shot: each restart() in schedulePreferences pushes the single firing 350 ms later,
        // so a burst of edits is delivered once, with its last value.
        isRepeats = false
    }

    /**
     * Preferences every render step reads; each update() replaces them, and so does each local
     * edit.
     */
    private var currentPreferences = WindowsPokerOverlayPreferences()
    /**
     * Non-null between a local edit and the timer firing; update() prefers it, so a state that has
     * not yet seen the edit does not revert it on screen.
     */
    private var pendingPreferences: WindowsPokerOverlayPreferences? = null
    private var lastPresentation: WindowsPokerOverlayPresentation? = null
    /**
     * True while renderPresentation or its deferred divider placement runs, so the divider
     * listener ignores those moves.
     */
    private var rendering = false
    private var collapsed = false
    private var pinned = true
    private var positionLocked = false
    /**
     * Set by dragging and cleared when the selected capture window changes; while false, each
     * update() re-anchors the dialog beside the capture window.
     */
    private var userMoved = false
    private var selectedCaptureWindowId: String? = null
    /**
     * Press point relative to the pressed component; null outside a drag, which makes mouseDragged
     * do nothing.
     */
    private var dragOffset: Point? = null

    init {
        dialog.contentPane = root
        title.font = legacyBrandFont(13f, Font.BOLD)
        status.font = legacyUiFont(12f, Font.BOLD)
        // Under BorderLayout.NORTH the bar is stretched to the full width, so only the 30 px
        // height of this preferred size takes effect.
        titleBar.preferredSize = Dimension(1, 30)
        titleBar.border = BorderFactory.createEmptyBorder(0, 8, 0, 4)
        titleBar.add(
            JPanel(FlowLayout(FlowLayout.LEFT, 7, 6)).apply {
                isOpaque = false
                add(title)
                add(statusDot)
                add(status)
            },
            BorderLayout.CENTER,
        )
        titleBar.add(
            JPanel(FlowLayout(FlowLayout.RIGHT, 2, 2)).apply {
                isOpaque = false
                add(editButton)
                add(resetButton)
                add(themeButton)
                add(pinButton)
                add(lockButton)
                add(collapseButton)
            },
            BorderLayout.EAST,
        )
        // One shared listener on the bar and its two labels; the toolbar buttons get no drag
        // listener.
        installDragSupport(titleBar, title, status)

        cards.isOpaque = true
        records.isOpaque = true
        // Zero minimum sizes let the divider reach either edge and let the dialog shrink without
        // the split panes resisting.
        cards.minimumSize = Dimension(0, 0)
        records.minimumSize = Dimension(0, 0)
        split.border = null
        split.minimumSize = Dimension(0, 0)
        split.dividerSize = 8
        // When the split is resized, the cards side takes 44% of the change and the records side
        // the rest.
        split.resizeWeight = 0.44
        split.isContinuousLayout = true
        split.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY) {
            // Only user drags with the history pane shown are stored. The width check keeps the
            // ratio away from a zero or divider-only width, e.g. width 508 with an 8 px divider at
            // 220 stores 0.44.
            if (!rendering && currentPreferences.showHistory && split.width > split.dividerSize) {
                val ratio = split.dividerLocation.toFloat() / (split.width - split.dividerSize)
                schedulePreferences(currentPreferences.copy(remainingSectionRatio = ratio).sanitize())
            }
        }
        statusHeadline.font = legacyUiFont(14f, Font.BOLD)
        statusDetail.font = legacyUiFont(12f)
        statusSurface.border = BorderFactory.createEmptyBorder(10, 14, 10, 14)
        // A second dot label is created because a Swing component can have only one parent, and
        // statusDot already lives in the title bar.
        statusSurface.add(statusDotClone(), BorderLayout.WEST)
        statusSurface.add(
            JPanel().apply {
                layout = BoxLayout(this, BoxLayout.Y_AXIS)
                isOpaque = false
                add(statusHeadline)
                add(Box.createVerticalStrut(2))
                add(statusDetail)
            },
            BorderLayout.CENTER,
        )
        // showLayoutMenu sets this box from currentPreferences before the menu opens, so its state
        // here is the toggled value.
        showHistoryItem.addActionListener {
            schedulePreferences(currentPreferences.copy(showHistory = showHistoryItem.isSelected))
        }
        layoutMenu.add(showHistoryItem)
        layoutMenu.add(
            JMenuItem("游戏画面对齐…").apply {
                addActionListener { onEditCaptureOffset(currentPreferences) }
            },
        )
        layoutMenu.addSeparator()
        layoutMenu.add(
            JMenuItem("减小字号").apply {
                addActionListener {
                    // Steps the scale by 0.1 per click, e.g. 1.0 becomes 0.9, before
                    // schedulePreferences passes it through sanitize.
                    schedulePreferences(currentPreferences.copy(textScale = currentPreferences.textScale - 0.1f))
                }
            },
        )
        layoutMenu.add(
            JMenuItem("增大字号").apply {
                addActionListener {
                    schedulePreferences(currentPreferences.copy(textScale = currentPreferences.textScale + 0.1f))
                }
            },
        )
        layoutMenu.addSeparator()
        layoutMenu.add(
            JMenuItem("恢复默认布局").apply {
                addActionListener {
                    // The same screen-size defaults update() uses when no profile is saved for the
                    // current key.
                    val screen = Toolkit.getDefaultToolkit().screenSize
                    schedulePreferences(defaultPokerOverlayPreferences(screen.width, screen.height))
                }
            },
        )

        root.add(titleBar, BorderLayout.NORTH)
        root.add(split, BorderLayout.CENTER)
        // Colours are set once before any update(); lastPresentation is still null here, so the
        // dot takes the LIVE colour.
        applyTheme()
    }

    /**
     * Pressing records the offset unless the position is locked; dragging keeps that point under
     * the cursor, e.g. a press at (40, 10) with the cursor at screen (500, 300) moves the dialog
     * to (460, 290). The lock is checked again on drag, so locking mid-drag stops movement.
     */
    private fun installDragSupport(vararg components: Component) {
        val listener = object : MouseAdapter() {
            override fun mousePressed(event: MouseEvent) {
                if (!positionLocked) dragOffset = event.point
            }

            override fun mouseDragged(event: MouseEvent) {
                val offset = dragOffset ?: return
                if (positionLocked) return
                val location = event.locationOnScreen
                dialog.setLocation(location.x - offset.x, location.y - offset.y)
                // Marks the position as user-chosen, so later update() calls stop re-anchoring it.
                userMoved = true
            }

            override fun mouseReleased(event: MouseEvent) {
                dragOffset = null
            }
        }
        components.forEach {
            it.addMouseListener(listener)
            it.addMouseMotionListener(listener)
        }
    }

    /**
     * Entry point for each UI state; any other recording state, or FAILED without a start time,
     * hides the dialog and returns before preferences or presentation are touched.
     */
    fun update(state: WindowsDesktopUiState) {
        val shouldShow = state.recordingState == WindowsRecordingState.RUNNING ||
            (state.recordingState == WindowsRecordingState.FAILED && state.recordingStartedAtMs != null)
        if (!shouldShow) {
            dialog.isVisible = false
            return
        }
        val presentation = WindowsPokerOverlayPresentationBuilder.build(
            recordingState = state.recordingState,
            displaySummary = state.lastDisplaySummary,
            playerCount = state.aiRecordState.selectedPlayerCount,
            deckCount = state.aiRecordState.selectedDeckCount,
            gameLabel = state.aiRecordState.selectedPlayMode,
            gameName = state.aiRecordState.selectedGamePlatform,
            gameMode = state.aiRecordState.effectiveGameMode,
            initialCardCounts = state.aiRecordState.currentCardCounts,
        )
        // A different capture window clears userMoved, so the overlay re-anchors to the new window
        // even after a manual drag.
        val scopeChanged = selectedCaptureWindowId != state.selectedCaptureWindowId
        if (scopeChanged) {
            selectedCaptureWindowId = state.selectedCaptureWindowId
            userMoved = false
        }
        val settings = state.aiRecordState
        // Without a saved profile for the current key, defaults are derived from the screen size.
        // Either way, each update replaces currentPreferences with what the state holds, unless a
        // local edit is still waiting for the debounce.
        val loadedPreferences = if (settings.pokerOverlayProfiles.containsKey(settings.pokerOverlayProfileKey)) {
            settings.pokerOverlayPreferences.sanitize()
        } else {
            val screen = Toolkit.getDefaultToolkit().screenSize
            defaultPokerOverlayPreferences(screen.width, screen.height)
        }
        currentPreferences = pendingPreferences ?: loadedPreferences
        // Kept so collapse toggles and preference edits can re-render without a new state, and so
        // applyTheme can colour by phase.
        lastPresentation = presentation
        renderPresentation(presentation)
        // Positioning follows renderPresentation because it uses the dialog size that rendering
        // just set; on first show it runs before setVisible, so the dialog appears at the anchor.
        if (!dialog.isVisible || !userMoved) positionBesideCaptureWindow(state)
        if (!dialog.isVisible) dialog.isVisible = true
    }

    /**
     * Restyles for the waiting phase, picks which buttons show, then rebuilds one of three bodies:
     * the split when expanded with data, the status panel when expanded without data, or nothing
     * when collapsed.
     */
    private fun renderPresentation(presentation: WindowsPokerOverlayPresentation) {
        rendering = true
        try {
            val waiting = presentation.phase == WindowsPokerOverlayPhase.WAITING_FOR_GAME
            val actionButtons = listOf(editButton, resetButton, themeButton, pinButton, lockButton, collapseButton)
            // Waiting uses a larger look, e.g. a 45 px title bar and 72x51 buttons instead of 30
            // px and 48x34.
            titleBar.preferredSize = Dimension(1, if (waiting) 45 else 30)
            title.font = legacyBrandFont(if (waiting) 19.5f else 13f, Font.BOLD)
            status.font = legacyUiFont(if (waiting) 18f else 12f, Font.BOLD)
            actionButtons.forEach { button ->
                button.preferredSize = if (waiting) Dimension(72, 51) else Dimension(48, 34)
            }
            statusHeadline.font = legacyUiFont(if (waiting) 21f else 14f, Font.BOLD)
            statusDetail.font = legacyUiFont(if (waiting) 18f else 12f)
            statusSurface.border = BorderFactory.createEmptyBorder(
                if (waiting) 15 else 10,
                if (waiting) 21 else 14,
                if (waiting) 15 else 10,
                if (waiting) 21 else 14,
            )
            // Non-blank labels are joined with a separator; if both are blank, the status text is
            // empty.
            status.text = listOf(presentation.statusLabel, presentation.gameLabel)
                .filter { it.isNotBlank() }
                .joinToString(" · ")
            // Card data shows during GAMING or whenever the presentation says it keeps game data,
            // e.g. on the failed-after-start path that update() still displays.
            val showsData = presentation.phase == WindowsPokerOverlayPhase.GAMING ||
                presentation.retainsGameData
            resetButton.isVisible = showsData
            editButton.isVisible = !collapsed && showsData
            themeButton.isVisible = !collapsed
            pinButton.isVisible = !collapsed
            lockButton.isVisible = !collapsed
            collapseButton.text = if (collapsed) "展开" else "收起"
            collapseButton.toolTipText = if (collapsed) "展开" else "收起"
            // Both bodies are removed and at most one is added back, so CENTER never holds both;
            // Container.remove ignores a component that is not a child.
            root.remove(split)
            root.remove(statusSurface)
            if (!collapsed && showsData) {
                renderCards(presentation)
                renderRecords(presentation)
                split.rightComponent.isVisible = currentPreferences.showHistory
                split.dividerSize = if (currentPreferences.showHistory) 8 else 0
                root.add(split, BorderLayout.CENTER)
                // Size comes from sanitized preferences clamped to the screen; height is capped at
                // screen height minus 40 but never below 92, e.g. 1040 on a 1080 px screen.
                val preferences = currentPreferences.sanitize()
                val screen = Toolkit.getDefaultToolkit().screenSize
                dialog.size = Dimension(
                    preferences.widthDp.coerceAtMost(screen.width),
                    preferences.heightDp.coerceAtMost((screen.height - 40).coerceAtLeast(92)),
                )
                // Deferred to a later event-queue turn so split.width reflects the new dialog size
                // first; e.g. width 508 with an 8 px divider and ratio 0.44 places the divider at
                // 220. The flag is set again because the outer finally has already cleared it.
                SwingUtilities.invokeLater {
                    rendering = true
                    try {
                        val availableWidth = (split.width - split.dividerSize).coerceAtLeast(0)
                        split.dividerLocation = (availableWidth * currentPreferences.remainingSectionRatio).toInt()
                    } finally {
                        rendering = false
                    }
                }
            } else if (!collapsed) {
                renderStatus(presentation)
                root.add(statusSurface, BorderLayout.CENTER)
                // Status-only sizes are fixed: 780x102 while waiting, 520x68 otherwise, and 320x38
                // when collapsed.
                dialog.size = if (waiting) Dimension(780, 102) else Dimension(520, 68)
            } else {
                dialog.size = Dimension(320, 38)
            }
            applyTheme()
            root.revalidate()
            root.repaint()
        } finally {
            // Cleared in finally so an exception while rendering cannot leave the divider listener
            // muted.
            rendering = false
        }
    }

    /**
     * Builds one column per card, each with a label cell over a count cell. Cards whose id is in
     * hiddenCardIds are dropped, but if that would hide every card, all are shown. Every column
     * except the last gets a 1 px right divider, and the count colour follows the card tone.
     */
    private fun renderCards(presentation: WindowsPokerOverlayPresentation) {
        val palette = legacyOverlayPalette(currentPreferences.usesLightTheme)
        val allCards = presentation.cards.filterNot { currentPreferences.hiddenCardIds.contains(it.id) }
            .ifEmpty { presentation.cards }
        cards.removeAll()
        cards.layout = GridLayout(1, allCards.size.coerceAtLeast(1), 0, 0)
        allCards.forEachIndexed { index, card ->
            cards.add(
                JPanel(GridLayout(2, 1)).apply {
                    background = palette.surface
                    border = if (index < allCards.lastIndex) {
                        BorderFactory.createMatteBorder(0, 0, 0, 1, palette.divider)
                    } else {
                        BorderFactory.createEmptyBorder()
                    }
                    add(
                        JLabel(card.label, SwingConstants.CENTER).apply {
                            foreground = palette.primaryText
                            font = legacyUiFont(16f * currentPreferences.textScale, Font.BOLD)
                            border = BorderFactory.createMatteBorder(0, 0, 1, 0, palette.divider)
                        },
                    )
                    add(
                        JLabel(card.count.toString(), SwingConstants.CENTER).apply {
                            foreground = when (card.tone) {
                                WindowsPokerOverlayCardTone.DEPLETED -> palette.zeroText
                                WindowsPokerOverlayCardTone.BOMB -> LegacyUiColors.ERROR
                                WindowsPokerOverlayCardTone.NORMAL -> palette.primaryText
                            }
                            // The point size is truncated to an int, e.g. scale 1.25 gives 20.
                            font = Font("Monospaced", Font.BOLD, (16f * currentPreferences.textScale).toInt())
                        },
                    )
                },
            )
        }
    }

    /**
     * Builds one row per record, with at least one grid row even when the list is empty. Every row
     * except the last gets a bottom divider. The left badge shows the record label, using 10 pt
     * for labels longer than one character; one specific label also gets a 3 px LIVE stripe.
     */
    private fun renderRecords(presentation: WindowsPokerOverlayPresentation) {
        val palette = legacyOverlayPalette(currentPreferences.usesLightTheme)
        records.removeAll()
        records.layout = GridLayout(presentation.records.size.coerceAtLeast(1), 1, 0, 0)
        presentation.records.forEachIndexed { index, record ->
            records.add(
                JPanel(BorderLayout(6, 0)).apply {
                    background = palette.surface
                    border = if (index < presentation.records.lastIndex) {
                        BorderFactory.createMatteBorder(0, 0, 1, 0, palette.divider)
                    } else {
                        BorderFactory.createEmptyBorder()
                    }
                    add(
                        JLabel(record.label, SwingConstants.CENTER).apply {
                            isOpaque = true
                            background = palette.playerSurface
                            foreground = palette.primaryText
                            font = legacyUiFont(if (record.label.length > 1) 10f else 12f, Font.BOLD)
                            preferredSize = Dimension(32, 1)
                            border = if (record.label == "我") {
                                BorderFactory.createMatteBorder(0, 3, 0, 0, LegacyUiColors.LIVE)
                            } else {
                                BorderFactory.createEmptyBorder()
                            }
                        },
                        BorderLayout.WEST,
                    )
                    add(
                        JPanel(BorderLayout(8, 0)).apply {
                            isOpaque = false
                            add(
                                JLabel(record.count?.toString().orEmpty(), SwingConstants.CENTER).apply {
                                    // Opaque only when a count exists, so the accent fill is
                                    // hidden for records without a count.
                                    isOpaque = record.count != null
                                    background = palette.accent
                                    foreground = palette.darkText
                                    font = Font("Monospaced", Font.BOLD, (12f * currentPreferences.textScale).toInt())
                                    preferredSize = Dimension(32, 1)
                                },
                                BorderLayout.WEST,
                            )
                            add(
                                JLabel(record.detail).apply {
                                    foreground = palette.primaryText
                                    font = legacyUiFont(13f * currentPreferences.textScale, Font.BOLD)
                                    // Blank details get a null tooltip, so no empty tooltip
                                    // appears.
                                    toolTipText = record.detail.takeIf { it.isNotBlank() }
                                },
                                BorderLayout.CENTER,
                            )
                        },
                        BorderLayout.CENTER,
                    )
                },
            )
        }
    }

    /**
     * Three phases get fixed headline and detail texts; every other phase shows the presentation's
     * own labels. Only the waiting phase uses the accent background.
     */
    private fun renderStatus(presentation: WindowsPokerOverlayPresentation) {
        statusHeadline.text = when (presentation.phase) {
            WindowsPokerOverlayPhase.WAITING_FOR_GAME -> "等待开局"
            WindowsPokerOverlayPhase.SCREEN_BLOCKED -> presentation.blockedMessage
            WindowsPokerOverlayPhase.RESTART_REQUIRED -> "记牌已停止"
            else -> presentation.statusLabel
        }
        statusDetail.text = when (presentation.phase) {
            WindowsPokerOverlayPhase.WAITING_FOR_GAME -> "进入游戏房间后自动开始记牌"
            WindowsPokerOverlayPhase.SCREEN_BLOCKED -> "等待画面恢复后继续"
            WindowsPokerOverlayPhase.RESTART_REQUIRED -> "请返回主窗口重新开始记牌"
            else -> presentation.gameLabel
        }
        statusSurface.background = if (presentation.phase == WindowsPokerOverlayPhase.WAITING_FOR_GAME) {
            LegacyUiColors.ACCENT
        } else {
            legacyOverlayPalette(currentPreferences.usesLightTheme).surface
        }
    }

    /**
     * Syncs the checkbox with the current preferences, then opens the menu just below the edit
     * button.
     */
    private fun showLayoutMenu() {
        showHistoryItem.isSelected = currentPreferences.showHistory
        layoutMenu.show(editButton, 0, editButton.height)
    }

    private fun toggleTheme() {
        // Goes through the debounce like other preference edits, unlike pin and lock, which stay
        // local to this object and only restyle.
        schedulePreferences(currentPreferences.copy(lightTheme = !currentPreferences.usesLightTheme))
    }

    private fun togglePinned() {
        pinned = !pinned
        dialog.isAlwaysOnTop = pinned
        applyTheme()
    }

    private fun toggleLocked() {
        positionLocked = !positionLocked
        applyTheme()
    }

    private fun toggleCollapsed() {
        collapsed = !collapsed
        // Re-renders the last presentation; before the first update() there is nothing to render,
        // so only the flag flips.
        lastPresentation?.let(::renderPresentation)
    }

    /**
     * Sanitizes and applies the edit at once, marks it pending so update() keeps it, restarts the
     * debounce, and re-renders if a presentation exists.
     */
    private fun schedulePreferences(preferences: WindowsPokerOverlayPreferences) {
        currentPreferences = preferences.sanitize()
        pendingPreferences = currentPreferences
        preferenceTimer.restart()
        lastPresentation?.let(::renderPresentation)
    }

    private fun applyTheme() {
        val palette = legacyOverlayPalette(currentPreferences.usesLightTheme)
        root.background = palette.surface
        root.border = BorderFactory.createLineBorder(palette.divider)
        titleBar.background = palette.surface
        cards.background = palette.surface
        records.background = palette.surface
        title.foreground = palette.primaryText
        status.foreground = palette.secondaryText
        // The dot colour follows the phase: WARNING when the screen is blocked, ERROR when a
        // restart is needed, LIVE otherwise, including before any presentation.
        statusDot.foreground = when (lastPresentation?.phase) {
            WindowsPokerOverlayPhase.SCREEN_BLOCKED -> LegacyUiColors.WARNING
            WindowsPokerOverlayPhase.RESTART_REQUIRED -> LegacyUiColors.ERROR
            else -> LegacyUiColors.LIVE
        }
        // Waiting-phase status text uses darkText because renderStatus puts it on the accent
        // background.
        statusHeadline.foreground = if (lastPresentation?.phase == WindowsPokerOverlayPhase.WAITING_FOR_GAME) {
            palette.darkText
        } else {
            palette.primaryText
        }
        statusDetail.foreground = if (lastPresentation?.phase == WindowsPokerOverlayPhase.WAITING_FOR_GAME) {
            palette.darkText
        } else {
            palette.secondaryText
        }
        themeButton.text = if (currentPreferences.usesLightTheme) "暗色" else "亮色"
        themeButton.toolTipText = if (currentPreferences.usesLightTheme) "切换暗色主题" else "切换亮色主题"
        pinButton.foreground = if (pinned) palette.accent else palette.secondaryText
        pinButton.text = if (pinned) "置顶" else "普通"
        pinButton.toolTipText = if (pinned) "取消置顶" else "置顶"
        lockButton.foreground = if (positionLocked) palette.accent else palette.secondaryText
        lockButton.text = if (positionLocked) "已锁" else "锁定"
        lockButton.toolTipText = if (positionLocked) "解锁位置" else "锁定位置"
        listOf(resetButton, editButton, themeButton, collapseButton).forEach {
            it.foreground = palette.secondaryText
        }
    }

    private fun statusDotClone(): JLabel = JLabel("●").apply {
        foreground = LegacyUiColors.LIVE
        font = legacyUiFont(14f, Font.BOLD)
    }

    private fun positionBesideCaptureWindow(state: WindowsDesktopUiState) {
        // Does nothing when the selected window is absent from the capture list, leaving the
        // dialog where it is.
        val bounds = state.captureWindows.firstOrNull { it.id == state.selectedCaptureWindowId }
            ?.bounds
            ?: return
        val screen = Toolkit.getDefaultToolkit().screenSize
        // The screen rectangle starts at the origin and uses the default toolkit's screen size.
        dialog.location = legacyOverlayLocation(
            captureBounds = Rectangle(bounds.left, bounds.top, bounds.width, bounds.height),
            overlaySize = dialog.size,
            screenBounds = Rectangle(0, 0, screen.width, screen.height),
        )
    }

    fun close() {
        // Stopping the timer first means an edit still inside the 350 ms window is dropped, not
        // delivered.
        preferenceTimer.stop()
        dialog.dispose()
    }
}
