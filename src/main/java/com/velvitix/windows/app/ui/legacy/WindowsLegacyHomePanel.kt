/*
 * Builds a Swing home screen where the user picks a game platform, play mode, player count, deck
 * and per-card counts, and a capture window, then starts or stops recording. The panel is
 * assembled once in init. The host then pushes each new desktop state through render, which
 * refreshes labels and button states. It rebuilds the configuration rows only when the AI record
 * state or the lock has changed. Every user action leaves through WindowsLegacyHomeCallbacks, and
 * configuration edits are sent as transforms of the current state rather than applied here. Text
 * entry uses a modal dialog whose suggestion searches are debounced and gated so only the newest
 * result is shown.
 */
package com.velvitix.windows.app.ui.legacy

import com.velvitix.windows.app.ui.state.WindowsAiRecordUiState
import com.velvitix.windows.app.ui.state.WindowsDesktopUiState
import com.velvitix.windows.app.ui.state.WindowsRecordingState

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Cursor
import java.awt.Dialog
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.GridLayout
import java.awt.Image
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.imageio.ImageIO
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.DefaultListModel
import javax.swing.ImageIcon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSpinner
import javax.swing.JTextField
import javax.swing.KeyStroke
import javax.swing.ListSelectionModel
import javax.swing.SpinnerNumberModel
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.WindowConstants
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.PlainDocument

/**
 * 原生 Swing 旧版主页。
 */
class WindowsLegacyHomePanel(
    private val callbacks: WindowsLegacyHomeCallbacks,
) : JPanel(BorderLayout(0, 12)) {

    /**
     * Vertical stack of cards inside the scroll pane; rebuildContent fills it once, and later
     * renders only change the panels held inside those cards.
     */
    private val content = JPanel().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        background = LegacyUiColors.PAGE
    }
    /**
     * Placeholder until the first render replaces it with the account summary or the logged-out
     * text.
     */
    private val accountLabel = JLabel("正在加载账号…")
    private val loginButton = JButton("登录")
    private val membershipButton = JButton("会员订阅")
    private val updateButton = JButton("检查更新")
    private val startButton = JButton("开始记牌")
    private val resetButton = JButton("本局重置")
    private val statusDot = JLabel("●")
    private val statusLabel = JLabel("正在初始化…")
    /**
     * A single space keeps the label's line height, so the status card does not shrink when no
     * detail is shown.
     */
    private val detailLabel = JLabel(" ")
    private val selectedWindowPreview = JLabel("未选择游戏窗口", SwingConstants.CENTER)
    private val selectedWindowTitle = JLabel("点击此处选择游戏窗口")
    private val selectedWindowProcess = JLabel(" ")
    private val platformHistory = JPanel(FlowLayout(FlowLayout.LEFT, 8, 6))
    /**
     * Zero rows with five columns lets the grid grow downward, five mode buttons per row.
     */
    private val playModeGrid = JPanel(GridLayout(0, 5, 8, 8))
    private val subModeHistory = JPanel(FlowLayout(FlowLayout.LEFT, 8, 6))
    private val customModeHistory = JPanel(FlowLayout(FlowLayout.LEFT, 8, 6))
    /**
     * With a non-zero row count GridLayout ignores the column count, so every button in this grid
     * shares one row however many there are; the deck and card grids below behave the same way.
     */
    private val playerCountGrid = JPanel(GridLayout(1, 5, 8, 8))
    private val deckCountGrid = JPanel(GridLayout(1, 6, 8, 8))
    private val cardCountGrid = JPanel(GridLayout(1, 15, 4, 0))
    /**
     * Rebuilt on every render by renderCaptureWindow, but the click listener added in init stays
     * attached because the panel object itself is kept.
     */
    private val capturePanel = LegacySurfacePanel(BorderLayout(12, 0), 10)

    /**
     * Last state passed to render; rebuildConfiguration and renderCaptureWindow read this field
     * instead of taking a parameter, so render must assign it before calling them.
     */
    private var state = WindowsDesktopUiState()
    private var busy = false
    /**
     * Identity of the decoded preview, as the window id paired with the PNG bytes' content hash (0
     * without bytes); a thumbnail is decoded only when this pair changes.
     */
    private var previewKey: Pair<String, Int>? = null
    private var previewIcon: ImageIcon? = null
    /**
     * Copy of the lock from the latest renderCaptureWindow call, read by the click listeners
     * installed in init so clicks are ignored while the controls are locked.
     */
    private var captureLocked = false
    /**
     * Inputs of the last configuration rebuild from render. Both start null, so the first render
     * always rebuilds, even though init already built the rows once.
     */
    private var lastConfigurationState: WindowsAiRecordUiState? = null
    private var lastConfigurationLocked: Boolean? = null

    init {
        background = LegacyUiColors.PAGE
        border = BorderFactory.createEmptyBorder(18, 22, 18, 22)
        // Made transparent so the surrounding section card's background shows through the button
        // rows.
        platformHistory.isOpaque = false
        playModeGrid.isOpaque = false
        subModeHistory.isOpaque = false
        customModeHistory.isOpaque = false
        playerCountGrid.isOpaque = false
        deckCountGrid.isOpaque = false
        cardCountGrid.isOpaque = false

        styleLegacyButton(loginButton, outline = true)
        styleLegacyButton(membershipButton, destructive = true, outline = true)
        styleLegacyButton(updateButton, outline = true)
        styleLegacyButton(startButton, primary = true)
        styleLegacyButton(resetButton)

        loginButton.addActionListener { callbacks.onLoginOrLogout() }
        membershipButton.addActionListener { callbacks.onMembership() }
        updateButton.addActionListener { callbacks.onCheckUpdate() }
        startButton.addActionListener { callbacks.onStartOrStop() }
        resetButton.addActionListener { callbacks.onReset() }
        // The capture card and each of its labels open the window browser on click, but only while
        // unlocked; the button inside the card is recreated each render and has its own listener.
        listOf<Component>(capturePanel, selectedWindowPreview, selectedWindowTitle, selectedWindowProcess).forEach { target ->
            target.addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(event: MouseEvent) {
                    if (!captureLocked) callbacks.onBrowseCaptureWindows()
                }
            })
            target.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        }

        add(buildHeader(), BorderLayout.NORTH)
        // Horizontal scrolling is disabled, so the cards must fit the viewport width; the unit
        // increment sets the 18-pixel step for wheel and arrow scrolling.
        add(JScrollPane(content).apply {
            border = null
            viewport.background = LegacyUiColors.PAGE
            verticalScrollBar.unitIncrement = 18
            horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
        }, BorderLayout.CENTER)
        add(buildFooter(), BorderLayout.SOUTH)

        // Fills the sections from the default state, so the full layout is present before the
        // host's first render.
        rebuildContent()
    }

    /**
     * Entry point for each new state from the host; it stores state and busy first, because the
     * helpers called below read the stored state.
     */
    fun render(newState: WindowsDesktopUiState, isBusy: Boolean) {
        state = newState
        busy = isBusy
        val profile = state.profileState
        // Shows the non-null, non-blank parts of name, membership and expiry joined by " · "; with
        // a blank expiry only name and membership appear.
        accountLabel.text = if (profile.isLoggedIn) {
            listOfNotNull(profile.displayName, profile.membershipLabel, profile.expireDateLabel)
                .filter { it.isNotBlank() }.joinToString(" · ")
        } else {
            "未登录"
        }
        loginButton.text = if (profile.isLoggedIn) "退出" else "登录"
        // The first matching rule wins, so any expired membership line outranks a non-blank
        // membership label.
        membershipButton.text = when {
            !profile.isLoggedIn -> "开通会员"
            profile.membershipStatusLines.any { it.isExpired } -> "会员已过期"
            profile.membershipLabel.isNotBlank() -> profile.membershipLabel
            else -> "会员订阅"
        }

        // Configuration and capture controls lock while recording is starting, running or
        // stopping, or while the host reports busy; IDLE and FAILED without busy leave them
        // editable.
        val activeLock = state.recordingState == WindowsRecordingState.RUNNING || busy ||
            state.recordingState in setOf(WindowsRecordingState.STARTING, WindowsRecordingState.STOPPING)
        startButton.text = when (state.recordingState) {
            WindowsRecordingState.STARTING -> "正在启动…"
            WindowsRecordingState.RUNNING -> "停止记牌"
            WindowsRecordingState.STOPPING -> "正在停止…"
            WindowsRecordingState.IDLE, WindowsRecordingState.FAILED -> "开始记牌"
        }
        // Start stays clickable while running so it can stop recording, and only busy disables it;
        // reset works only in a running session that is not busy.
        startButton.isEnabled = !busy
        resetButton.isEnabled = state.recordingState == WindowsRecordingState.RUNNING && !busy
        loginButton.isEnabled = !busy
        membershipButton.isEnabled = !busy

        // Priority: a start message, then a capture-window message, then a fixed text for the
        // recording state.
        statusLabel.text = state.startMessage ?: state.captureWindowMessage ?: when (state.recordingState) {
            WindowsRecordingState.STARTING -> "正在启动记牌…"
            WindowsRecordingState.RUNNING -> "记牌运行中"
            WindowsRecordingState.STOPPING -> "正在停止记牌…"
            WindowsRecordingState.IDLE -> "请选择游戏平台、玩法和游戏窗口"
            WindowsRecordingState.FAILED -> "记牌运行异常"
        }
        statusDot.foreground = when (state.recordingState) {
            WindowsRecordingState.STARTING, WindowsRecordingState.STOPPING -> LegacyUiColors.WARNING
            WindowsRecordingState.RUNNING -> LegacyUiColors.LIVE
            WindowsRecordingState.IDLE -> LegacyUiColors.TEXT_DISABLED
            WindowsRecordingState.FAILED -> LegacyUiColors.ERROR
        }
        // While running, 120 processed frames with labels A and B give "已处理 120 帧 · 最近识别 A、B"; an
        // empty label list gives the blank join, which becomes "暂无".
        detailLabel.text = if (state.recordingState == WindowsRecordingState.RUNNING) {
            val labels = state.lastRecognizedLabels.joinToString("、").ifBlank { "暂无" }
            "已处理 ${state.processedFrameCount} 帧 · 最近识别 $labels"
        } else {
            " "
        }

        // A rebuild recreates every configuration button, so it runs only when the record state
        // (compared with equals) or the lock differs from the last rebuild; the capture area is
        // redrawn on every render.
        if (state.aiRecordState != lastConfigurationState || activeLock != lastConfigurationLocked) {
            rebuildConfiguration(activeLock)
            lastConfigurationState = state.aiRecordState
            lastConfigurationLocked = activeLock
        }
        renderCaptureWindow(activeLock)
        // Components were removed and added after the panel was shown, so layout must be
        // revalidated and the panel repainted.
        revalidate()
        repaint()
    }

    /**
     * Lets the host set the footer update button's text and enabled state directly; render never
     * touches this button.
     */
    fun setUpdateProgress(text: String, enabled: Boolean) {
        updateButton.text = text
        updateButton.isEnabled = enabled
    }

    /**
     * Opens the suggestion dialog with no search type and a 30-character limit, and sends the
     * trimmed value as an addPlatform transform.
     */
    fun requestPlatformInput() {
        showSuggestionInputDialog("添加游戏平台", searchType = null, maxLength = 30) { value ->
            callbacks.onUpdateConfiguration { it.addPlatform(value) }
        }
    }

    /**
     * The account label and the login and membership buttons are fields, so render can change
     * their text and state after the header is built.
     */
    private fun buildHeader(): JPanel = LegacySurfacePanel(BorderLayout(16, 0), 12).apply {
        background = LegacyUiColors.CARD
        borderColor = LegacyUiColors.BORDER
        border = BorderFactory.createEmptyBorder(12, 14, 12, 14)
        add(JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            isOpaque = false
            add(JLabel("AI扑克记牌器").apply {
                foreground = LegacyUiColors.ACCENT
                font = legacyBrandFont(22f, Font.BOLD)
            })
            add(JLabel("识别屏幕可见牌面，实时整理牌局信息").apply {
                foreground = LegacyUiColors.TEXT_ON_DARK_MUTED
                font = legacyUiFont(12f)
            })
        }, BorderLayout.WEST)
        add(JPanel(FlowLayout(FlowLayout.RIGHT, 8, 2)).apply {
            isOpaque = false
            accountLabel.foreground = LegacyUiColors.TEXT_ON_DARK
            accountLabel.font = legacyUiFont(13f, Font.BOLD)
            add(accountLabel)
            add(loginButton)
            add(membershipButton)
        }, BorderLayout.EAST)
    }

    /**
     * The update, reset and start buttons are added here once; afterwards only their text and
     * enabled state change.
     */
    private fun buildFooter(): JPanel = JPanel(BorderLayout(12, 0)).apply {
        isOpaque = false
        add(JLabel("仅识别屏幕可见内容 · 严禁用于赌博活动").apply {
            foreground = LegacyUiColors.TEXT_MUTED
            font = legacyUiFont(12f)
        }, BorderLayout.WEST)
        add(JPanel(FlowLayout(FlowLayout.RIGHT, 8, 0)).apply {
            isOpaque = false
            add(updateButton)
            add(resetButton)
            add(startButton)
        }, BorderLayout.EAST)
    }

    /**
     * Wraps the long-lived panels in numbered section cards, then fills them unlocked. It is
     * called only from init, so the section cards themselves are never recreated.
     */
    private fun rebuildContent() {
        content.removeAll()
        content.add(serviceCard())
        content.add(Box.createVerticalStrut(12))
        content.add(section("1", "选择游戏平台", platformHistory))
        content.add(Box.createVerticalStrut(12))
        content.add(section("2", "选择游戏玩法", JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            isOpaque = false
            add(playModeGrid)
            add(subModeHistory)
            add(customModeHistory)
        }))
        content.add(Box.createVerticalStrut(12))
        content.add(section("3", "玩家人数", playerCountGrid))
        content.add(Box.createVerticalStrut(12))
        content.add(section("4", "牌副数与每种牌数量", JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            isOpaque = false
            add(deckCountGrid)
            add(Box.createVerticalStrut(6))
            add(cardCountGrid)
        }))
        content.add(Box.createVerticalStrut(12))
        content.add(section("5", "选择游戏窗口", capturePanel))
        content.add(Box.createVerticalStrut(12))
        content.add(statusCard())
        rebuildConfiguration(locked = false)
        renderCaptureWindow(locked = false)
    }

    /**
     * The contact button is not kept in a field, so render never changes it and it stays enabled
     * even while busy.
     */
    private fun serviceCard(): JPanel = LegacySurfacePanel(BorderLayout(12, 0), 10).apply {
        background = LegacyUiColors.STATUS_SURFACE
        borderColor = LegacyUiColors.BORDER
        border = BorderFactory.createEmptyBorder(12, 14, 12, 14)
        add(JLabel("微信  使用遇到问题？联系客服获取帮助").apply {
            foreground = LegacyUiColors.TEXT_PRIMARY
            font = legacyUiFont(14f, Font.BOLD)
        }, BorderLayout.CENTER)
        add(JButton("联系客服").apply {
            styleLegacyButton(this, outline = true)
            addActionListener { callbacks.onContactService() }
        }, BorderLayout.EAST)
    }

    /**
     * Wraps a body in a card with a 28-pixel numbered badge and a title; the body is added by
     * reference, so later changes to it show without rebuilding the card.
     */
    private fun section(number: String, title: String, body: Component): JPanel =
        LegacySurfacePanel(BorderLayout(0, 10), 12).apply {
            background = LegacyUiColors.CARD
            borderColor = LegacyUiColors.BORDER
            border = BorderFactory.createEmptyBorder(14, 16, 14, 16)
            add(JPanel(FlowLayout(FlowLayout.LEFT, 8, 0)).apply {
                isOpaque = false
                add(JLabel(number, SwingConstants.CENTER).apply {
                    isOpaque = true
                    background = LegacyUiColors.ACCENT
                    foreground = LegacyUiColors.SURFACE_DARK
                    font = legacyUiFont(13f, Font.BOLD)
                    preferredSize = Dimension(28, 28)
                })
                add(JLabel(title).apply {
                    foreground = LegacyUiColors.TEXT_PRIMARY
                    font = legacyUiFont(16f, Font.BOLD)
                })
            }, BorderLayout.NORTH)
            add(body, BorderLayout.CENTER)
        }

    /**
     * The dot starts in the LIVE color here, but render overwrites its color on every call to
     * match the recording state.
     */
    private fun statusCard(): JPanel = LegacySurfacePanel(BorderLayout(10, 0), 8).apply {
        background = LegacyUiColors.STATUS_SURFACE
        borderColor = LegacyUiColors.BORDER
        border = BorderFactory.createEmptyBorder(10, 12, 10, 12)
        statusDot.foreground = LegacyUiColors.LIVE
        statusDot.font = legacyUiFont(14f, Font.BOLD)
        add(statusDot, BorderLayout.WEST)
        add(JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            isOpaque = false
            statusLabel.foreground = LegacyUiColors.TEXT_PRIMARY
            statusLabel.font = legacyUiFont(14f, Font.BOLD)
            detailLabel.foreground = LegacyUiColors.TEXT_MUTED
            detailLabel.font = legacyUiFont(12f)
            add(statusLabel)
            add(Box.createVerticalStrut(2))
            add(detailLabel)
        }, BorderLayout.CENTER)
    }

    /**
     * Repopulates every configuration row from state.aiRecordState. Each callback sends a
     * transform to the host rather than changing state here, so the rows only change on the next
     * render.
     */
    private fun rebuildConfiguration(locked: Boolean) {
        val config = state.aiRecordState
        rebuildHistory(
            panel = platformHistory,
            values = config.gamePlatforms.map { it.name },
            selected = config.selectedGamePlatform,
            locked = locked,
            addLabel = "+ 添加平台",
            onSelect = { value -> callbacks.onUpdateConfiguration { it.selectPlatform(value) } },
            onRemove = { value -> callbacks.onUpdateConfiguration { it.removePlatform(value) } },
            onAdd = ::requestPlatformInput,
        )
        // The onSelect closure captures config as it was when the buttons were built; a state
        // change triggers a rebuild, so the check sees the state the buttons show.
        rebuildChoiceGrid(
            panel = playModeGrid,
            values = config.playModes.map { it.title },
            selected = config.selectedPlayMode,
            locked = locked,
            onSelect = { value ->
                if (value == "自定义" && config.customModes.isEmpty()) {
                    // With no saved custom modes, choosing the custom mode opens the name dialog
                    // instead of sending selectPlayMode.
                    requestCustomModeInput()
                } else {
                    callbacks.onUpdateConfiguration { it.selectPlayMode(value) }
                }
            },
        )
        // Hidden when there are no sub-mode options; this row has no add button or remove buttons
        // because addLabel and onRemove are absent.
        subModeHistory.isVisible = config.subModeOptions.isNotEmpty()
        rebuildHistory(
            panel = subModeHistory,
            values = config.subModeOptions,
            selected = config.selectedSubMode,
            locked = locked,
            addLabel = null,
            onSelect = { value -> callbacks.onUpdateConfiguration { it.selectSubMode(value) } },
        )
        // Visible only while the custom play mode is selected, yet rebuilt either way so its
        // buttons match the state when it appears.
        customModeHistory.isVisible = config.selectedPlayMode == "自定义"
        rebuildHistory(
            panel = customModeHistory,
            values = config.customModes,
            selected = config.selectedCustomMode,
            locked = locked,
            addLabel = "+ 自定义玩法",
            onSelect = { value -> callbacks.onUpdateConfiguration { it.selectCustomMode(value) } },
            onRemove = { value -> callbacks.onUpdateConfiguration { it.removeCustomMode(value) } },
            onAdd = { requestCustomModeInput() },
        )

        // Button text is the label plus two spaces and the badge, when there is one. A click reads
        // the text's leading digits, so label "4 players" with badge "hot" becomes "4 players
        // hot" and sends 4. A label without leading digits sends nothing.
        rebuildChoiceGrid(
            panel = playerCountGrid,
            values = config.playerCounts.map { option -> option.label + option.badge?.let { "  $it" }.orEmpty() },
            selected = config.playerCounts.firstOrNull { it.count == config.selectedPlayerCount }
                ?.let { option -> option.label + option.badge?.let { "  $it" }.orEmpty() },
            locked = locked,
            onSelect = { label -> label.takeWhile(Char::isDigit).toIntOrNull()?.let { count ->
                callbacks.onUpdateConfiguration { it.selectPlayerCount(count) }
            } },
        )
        // Same leading-digit parsing as the player counts, without a badge; the highlighted button
        // is the one whose count equals selectedDeckCount.
        rebuildChoiceGrid(
            panel = deckCountGrid,
            values = config.deckCounts.map { it.label },
            selected = config.deckCounts.firstOrNull { it.count == config.selectedDeckCount }?.label,
            locked = locked,
            onSelect = { label -> label.takeWhile(Char::isDigit).toIntOrNull()?.let { count ->
                callbacks.onUpdateConfiguration { it.selectDeckCount(count) }
            } },
        )

        // One button per card in cardOrder; a card missing from currentCardCounts shows and edits
        // as 0.
        cardCountGrid.removeAll()
        config.cardOrder.forEach { card ->
            val displayName = cardDisplayName(card)
            val count = config.currentCardCounts[card] ?: 0
            cardCountGrid.add(JButton(cardCountButtonText(displayName, count)).apply {
                styleLegacyButton(this, primary = false, outline = true)
                name = "card-count-$card"
                border = BorderFactory.createEmptyBorder(4, 2, 4, 2)
                horizontalAlignment = SwingConstants.CENTER
                // Editable only when unlocked and an effective game mode is set.
                isEnabled = !locked && config.effectiveGameMode.isNotBlank()
                toolTipText = "$displayName 当前 $count 张，点击修改（0～99）"
                accessibleContext.accessibleName = "$displayName，$count 张"
                accessibleContext.accessibleDescription = "点击修改${displayName}的初始数量"
                // The dialog starts from the count captured here, which matches the state because
                // any change to the record state rebuilds these buttons.
                addActionListener { showCardCountDialog(card, count) }
            })
        }
    }

    /**
     * Replaces every button in the grid; only a button whose text equals selected gets the primary
     * style, so a null or unmatched selection highlights nothing.
     */
    private fun rebuildChoiceGrid(
        panel: JPanel,
        values: List<String>,
        selected: String?,
        locked: Boolean,
        onSelect: (String) -> Unit,
    ) {
        panel.removeAll()
        values.forEach { value ->
            panel.add(JButton(value).apply {
                styleLegacyButton(this, primary = value == selected, outline = true)
                isEnabled = !locked
                addActionListener { onSelect(value) }
            })
        }
    }

    /**
     * Each value becomes a select button, plus a "×" remove button when onRemove is given; an add
     * button is appended only when both addLabel and onAdd are set, and the lock disables all of
     * them.
     */
    private fun rebuildHistory(
        panel: JPanel,
        values: List<String>,
        selected: String?,
        locked: Boolean,
        addLabel: String?,
        onSelect: (String) -> Unit,
        onRemove: ((String) -> Unit)? = null,
        onAdd: (() -> Unit)? = null,
    ) {
        panel.removeAll()
        values.forEach { value ->
            panel.add(JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
                isOpaque = false
                add(JButton(value).apply {
                    styleLegacyButton(this, primary = value == selected, outline = true)
                    isEnabled = !locked
                    addActionListener { onSelect(value) }
                })
                if (onRemove != null) {
                    add(JButton("×").apply {
                        styleLegacyButton(this, outline = true)
                        toolTipText = "删除$value"
                        isEnabled = !locked
                        addActionListener { onRemove(value) }
                    })
                }
            })
        }
        if (addLabel != null && onAdd != null) {
            panel.add(JButton(addLabel).apply {
                styleLegacyButton(this, outline = true)
                isEnabled = !locked
                addActionListener { onAdd() }
            })
        }
    }

    /**
     * Records the lock for the init click listeners, finds the selected window by id, and rebuilds
     * the card around the long-lived labels; an id with no matching window is shown as no
     * selection.
     */
    private fun renderCaptureWindow(locked: Boolean) {
        captureLocked = locked
        val selected = state.captureWindows.firstOrNull { it.id == state.selectedCaptureWindowId }
        val bytes = selected?.thumbnailPng
        // Window "w1" whose thumbnail bytes hash to 42 gives ("w1", 42). A new thumbnail for the
        // same window changes the hash and forces a decode, and no selection gives null.
        val nextKey = selected?.id?.let { it to (bytes?.contentHashCode() ?: 0) }
        if (nextKey != previewKey) {
            previewKey = nextKey
            // A failed decode leaves previewIcon null while the key is still updated, so the same
            // bytes are not decoded again.
            previewIcon = bytes?.let(::decodeWindowPreview)
        }
        capturePanel.removeAll()
        capturePanel.background = LegacyUiColors.STATUS_SURFACE
        capturePanel.borderColor = LegacyUiColors.BORDER
        capturePanel.border = BorderFactory.createEmptyBorder(10, 12, 10, 12)
        selectedWindowPreview.icon = previewIcon
        selectedWindowPreview.text = if (previewIcon == null) "暂无窗口预览" else ""
        selectedWindowPreview.foreground = LegacyUiColors.TEXT_MUTED
        // Matches the 220 by 124 box that decodeWindowPreview scales thumbnails into.
        selectedWindowPreview.preferredSize = Dimension(220, 124)
        // Falls back to displayName only when the title is blank; a null title yields null, and so
        // the default prompt.
        selectedWindowTitle.text = selected?.let { window -> window.title?.ifBlank { window.displayName } }
            ?: "点击此处选择游戏窗口"
        selectedWindowProcess.text = selected?.processName.orEmpty().ifBlank { "未选择目标窗口" }
        selectedWindowTitle.foreground = LegacyUiColors.TEXT_PRIMARY
        selectedWindowTitle.font = legacyUiFont(14f, Font.BOLD)
        selectedWindowProcess.foreground = LegacyUiColors.TEXT_MUTED
        selectedWindowProcess.font = legacyUiFont(12f)
        capturePanel.add(selectedWindowPreview, BorderLayout.WEST)
        capturePanel.add(JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            isOpaque = false
            add(Box.createVerticalGlue())
            add(selectedWindowTitle)
            add(Box.createVerticalStrut(6))
            add(selectedWindowProcess)
            add(Box.createVerticalGlue())
        }, BorderLayout.CENTER)
        // Recreated each render, so its text and enabled state follow the current selection and
        // lock.
        capturePanel.add(JButton(if (selected == null) "选择窗口" else "重新选择").apply {
            styleLegacyButton(this, primary = true)
            isEnabled = !locked
            addActionListener { callbacks.onBrowseCaptureWindows() }
        }, BorderLayout.EAST)
    }

    /**
     * Internal visibility lets same-module classes such as RequestCustomModeInputAction call it.
     * It opens the dialog with the game_mode search type and a 20-character limit.
     */
    internal fun requestCustomModeInput() {
        showSuggestionInputDialog("添加自定义玩法", searchType = "game_mode", maxLength = 20) { value ->
            callbacks.onUpdateConfiguration { it.addCustomMode(value) }
        }
    }

    /**
     * Shows a modal dialog with a length-limited field and a suggestion list filled by debounced
     * calls to onSearchSuggestions. Because the dialog is application-modal, this call blocks
     * until the dialog is closed.
     */
    private fun showSuggestionInputDialog(
        title: String,
        searchType: String?,
        maxLength: Int,
        onConfirm: (String) -> Unit,
    ) {
        val owner = SwingUtilities.getWindowAncestor(this)
        val dialog = JDialog(owner, title, Dialog.ModalityType.APPLICATION_MODAL).apply {
            // Closing disposes the dialog, which makes isDisplayable false; the search callback
            // checks this before touching the list.
            defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
        }
        val input = JTextField(28).apply {
            background = LegacyUiColors.CARD
            foreground = LegacyUiColors.TEXT_PRIMARY
            caretColor = LegacyUiColors.ACCENT
            border = BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(LegacyUiColors.BORDER),
                BorderFactory.createEmptyBorder(8, 10, 8, 10),
            )
            (document as? PlainDocument)?.documentFilter = MaxLengthDocumentFilter(maxLength)
        }
        val model = DefaultListModel<String>()
        val suggestions = JList(model).apply {
            selectionMode = ListSelectionModel.SINGLE_SELECTION
            visibleRowCount = 7
            fixedCellHeight = 32
        }

        // A selected suggestion is used only while the input is blank; otherwise the typed text wins.
        fun confirm() {
            // Blank input with "abc" selected gives "abc"; typed " x " gives "x" after trimming. A
            // blank result sends nothing, but the dialog still closes.
            val value = suggestions.selectedValue?.takeIf { input.text.isBlank() } ?: input.text
            value.trim().takeIf(String::isNotEmpty)?.let(onConfirm)
            dialog.dispose()
        }

        // Results of outdated searches are dropped; only the latest request may fill the list.
        val requestGate = LegacySuggestionRequestGate()
        // Each scheduled search takes a new id; the timer reads pendingRequestId when it fires,
        // not when it is restarted.
        var pendingRequestId = requestGate.next()
        // With repeats off, the timer fires once 300 ms after the last restart on the event
        // thread, so rapid typing leads to one search.
        val debounce = Timer(300) {
            val requestId = pendingRequestId
            callbacks.onSearchSuggestions(input.text.trim(), searchType) { values ->
                if (dialog.isDisplayable && requestGate.isLatest(requestId)) {
                    // Only the newest search that finishes while the dialog exists refills the
                    // list. At most 10 distinct values are kept and the first is preselected, so
                    // confirming with blank input picks it.
                    model.clear()
                    values.distinct().take(10).forEach(model::addElement)
                    if (!model.isEmpty) suggestions.selectedIndex = 0
                }
            }
        }.apply { isRepeats = false }
        // Any document change gets a fresh id and restarts the debounce, the same scheme
        // SuggestionInputDocumentListener implements.
        input.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) = scheduleSearch()

            override fun removeUpdate(e: DocumentEvent) = scheduleSearch()

            override fun changedUpdate(e: DocumentEvent) = scheduleSearch()

            private fun scheduleSearch() {
                pendingRequestId = requestGate.next()
                debounce.restart()
            }
        })
        // A double click confirms, but under confirm's rule non-blank typed text still wins over
        // the clicked suggestion.
        suggestions.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(event: MouseEvent) {
                if (event.clickCount == 2) confirm()
            }
        })
        dialog.contentPane = JPanel(BorderLayout(0, 10)).apply {
            border = BorderFactory.createEmptyBorder(14, 16, 14, 16)
            background = LegacyUiColors.PAGE
            add(input, BorderLayout.NORTH)
            add(JScrollPane(suggestions), BorderLayout.CENTER)
            add(JPanel(FlowLayout(FlowLayout.RIGHT, 8, 0)).apply {
                isOpaque = false
                add(JButton("取消").apply {
                    styleLegacyButton(this, outline = true)
                    addActionListener { dialog.dispose() }
                })
                add(JButton("确定").apply {
                    styleLegacyButton(this, primary = true, outline = true)
                    addActionListener { confirm() }
                })
            }, BorderLayout.SOUTH)
        }
        // Enter triggers the last button in the last plain JPanel of the content pane, which is
        // the 确定 button in the row built above; reordering those children changes which button
        // Enter fires.
        dialog.rootPane.defaultButton = ((dialog.contentPane as JPanel).components.filterIsInstance<JPanel>()
            .lastOrNull()?.components?.filterIsInstance<JButton>()?.lastOrNull())
        // Escape closes without confirming, anywhere in the focused dialog.
        dialog.rootPane.registerKeyboardAction(
            { dialog.dispose() },
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW,
        )
        dialog.setSize(440, 360)
        dialog.setLocationRelativeTo(owner)
        // Queued before the blocking isVisible call, so the modal dialog's event loop runs it once
        // shown: it focuses the field and starts an empty-query search so suggestions appear
        // before typing.
        SwingUtilities.invokeLater {
            input.requestFocusInWindow()
            pendingRequestId = requestGate.next()
            debounce.restart()
        }
        dialog.isVisible = true
    }

    /**
     * Opens a spinner from 0 to the maximum, which is 6 for L and E and CARD_COUNT_RANGE.last for
     * other cards; SpinnerNumberModel throws if current lies outside that range.
     */
    private fun showCardCountDialog(card: String, current: Int) {
        val maximum = when (card) {
            "L" -> 6
            "E" -> 6
            else -> WindowsAiRecordUiState.CARD_COUNT_RANGE.last
        }
        val spinner = JSpinner(SpinnerNumberModel(current, 0, maximum, 1))
        if (JOptionPane.showConfirmDialog(
                this,
                spinner,
                "设置${cardDisplayName(card)}数量",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE,
            ) == JOptionPane.OK_OPTION
        ) {
            // Cancel or close sends nothing; OK sends the spinner value as an updateCardCount
            // transform even when it is unchanged.
            val count = (spinner.value as Number).toInt()
            callbacks.onUpdateConfiguration { it.updateCardCount(card, count) }
        }
    }

    /**
     * Scales to fit 220 by 124 while keeping the aspect ratio: 1920x1080 gives scale min(0.1146,
     * 0.1148), about 220x123. Small images are scaled up, unreadable data gives null from
     * ImageIO.read, and exceptions also become null.
     */
    private fun decodeWindowPreview(bytes: ByteArray): ImageIcon? = runCatching {
        val source = ImageIO.read(bytes.inputStream()) ?: return@runCatching null
        val scale = minOf(220.0 / source.width, 124.0 / source.height)
        ImageIcon(source.getScaledInstance(
            (source.width * scale).toInt().coerceAtLeast(1),
            (source.height * scale).toInt().coerceAtLeast(1),
            Image.SCALE_SMOOTH,
        ))
    }.getOrNull()

    /**
     * Maps the letter codes D, E, L and X to display names; any other code is shown as it is.
     */
    private fun cardDisplayName(card: String): String = when (card) {
        "D" -> "大王"
        "E" -> "鹰"
        "L" -> "龙"
        "X" -> "小王"
        else -> card
    }
}

/**
 * HTML lets a JButton show the name in bold above "× count" on a second line, so displayName "A"
 * with 3 reads "A" over "× 3".
 */
fun cardCountButtonText(displayName: String, count: Int): String =
    "<html><center><b>$displayName</b><br><font color=\"#FFE395\">× $count</font></center></html>"
