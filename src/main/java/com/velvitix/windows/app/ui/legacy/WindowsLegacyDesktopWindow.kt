/*
 * Hosts the Swing desktop window that drives card recording, login, membership purchase, update
 * prompts and capture-window selection through a controller that turns one immutable UI state into
 * the next. All reads and writes of `state` happen on the Swing event thread. Slow work runs in an
 * IO coroutine scope on a snapshot of that state, and the result is posted back with
 * `SwingUtilities.invokeLater` before `render` pushes it to the home panel, the window browser and
 * the overlay. The `busy` flag lets only one state-replacing operation run at a time, and the 500
 * ms runtime timer skips its refresh while that flag is set. Closing goes only through `close`,
 * which stops timers, cancels the scope, shuts the controller down and releases the latch passed
 * in by the caller.
 */
package com.velvitix.windows.app.ui.legacy

import com.velvitix.windows.app.WindowsStartupDiagnostics
import com.velvitix.windows.app.account.WindowsAccountFlowState
import com.velvitix.windows.app.analytics.WindowsAnalytics
import com.velvitix.windows.app.membership.WindowsMembershipRefreshReason
import com.velvitix.windows.app.membership.WindowsMembershipTier
import com.velvitix.windows.app.settings.WindowsBuildEnvironment
import com.velvitix.windows.app.ui.controller.WindowsDesktopUiController
import com.velvitix.windows.app.ui.currentWorkAreas
import com.velvitix.windows.app.ui.state.WindowsAiRecordUiState
import com.velvitix.windows.app.ui.state.WindowsDesktopDialog
import com.velvitix.windows.app.ui.state.WindowsDesktopUiState
import com.velvitix.windows.app.ui.state.WindowsNavigationRoute
import com.velvitix.windows.app.ui.state.WindowsRecordingState
import com.velvitix.windows.app.ui.state.startFailureClipboardText
import com.velvitix.windows.app.ui.state.startFailurePresentation
import com.velvitix.windows.app.ui.window.WindowsWindowBoundsPolicy
import com.velvitix.windows.app.update.WindowsUpdateCoordinator
import com.velvitix.windows.app.update.WindowsUpdateRelease

import java.awt.BorderLayout
import java.awt.Desktop
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Frame
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.awt.event.KeyEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.ByteArrayInputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

import javax.imageio.ImageIO
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.ImageIcon
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JPasswordField
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.UIManager
import javax.swing.WindowConstants

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Owns the main frame together with every dialog and background job opened from it. `closed` is
 * counted down exactly once, by `close`, so whoever waits on it learns when the window is gone.
 */
internal class WindowsLegacyDesktopWindow(
    internal val controller: WindowsDesktopUiController,
    internal val analytics: WindowsAnalytics,
    private val closed: CountDownLatch,
) {
    internal val frame = JFrame(WindowsBuildEnvironment.displayName)
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling its siblings. Because the
     * dispatcher is IO, no coroutine here may touch Swing components or `state` directly; each one
     * hands its result to the event thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Gate for one async state change at a time. `updateAsync` and `startRecording` take it with
     * compareAndSet, and it is cleared only on the event thread after the result is applied;
     * `refreshRuntime` and the membership poller skip their work while it is set.
     */
    internal val busy = AtomicBoolean(false)
    /**
     * Current UI state, owned by the event thread. Background work receives a copy taken before
     * launch and never writes this field itself.
     */
    internal var state: WindowsDesktopUiState = WindowsDesktopUiState()
    /**
     * True only while `render` or `renderMembership` updates widgets, so listeners such as the
     * plan combo can tell a programmatic change from a user change and ignore it.
     */
    private var rendering = false
    /**
     * Counts runtime ticks; every second tick also refreshes the capture window list.
     */
    private var captureRefreshTicks = 0
    /**
     * Key of the last start failure shown in a dialog, so repeated timer ticks with the same
     * failure do not open it again.
     */
    private var lastShownFailureKey: String? = null
    /**
     * The overlay reports user actions back through these callbacks; each one goes through
     * `resetGame` or `updateConfiguration`, so the overlay never edits state on its own.
     */
    private val overlay = WindowsLegacyPokerOverlay(
        owner = frame,
        onReset = { resetGame() },
        onPreferencesChange = { preferences ->
            updateConfiguration { it.updatePokerOverlayPreferences(preferences) }
        },
        onEditCaptureOffset = { preferences ->
            showWindowsLegacyCaptureOffsetEditor(
                frame,
                scope,
                preferences.effectiveCaptureOffsets,
                { loadOverlayCaptureOption() },
                { pixels ->
                    updateConfiguration {
                        // Saves the edited capture offsets as a new preferences value inside the
                        // current configuration, rather than changing the preferences object the
                        // editor was opened with.
                        it.updatePokerOverlayPreferences(
                            it.pokerOverlayPreferences.withCaptureOffsets(pixels),
                        )
                    }
                },
            )
        },
    )
    /**
     * The home panel calls back into this window for every action. The login button either logs
     * out or opens the login dialog, depending on the login state at the moment of the click.
     */
    internal val homePanel = WindowsLegacyHomePanel(
        WindowsLegacyHomeCallbacks(
            ::updateConfiguration,
            ::loadSuggestions,
            ::openCaptureWindowBrowser,
            ::contactService,
            ::startOrStopRecording,
            ::resetGame,
            { if (state.profileState.isLoggedIn) logout() else showLoginDialog() },
            { showMembershipDialog() },
            { checkForUpdates(true) },
        ),
    )
    /**
     * The browser asks for a list refresh and reports the chosen window id. Both go through
     * methods that update `state` and re-render.
     */
    private val captureWindowBrowser = WindowsLegacyCaptureWindowBrowser(
        owner = frame,
        onRefresh = { refreshCaptureWindowsForBrowser() },
        onSelect = { windowId -> selectCaptureWindow(windowId) },
    )
    /**
     * A Swing Timer, so `refreshRuntime` runs on the event thread every 500 ms and may read and
     * replace `state` directly.
     */
    private val runtimeTimer = Timer(500) { refreshRuntime() }
    /**
     * Holds the latest preload so that a newer configuration can cancel one still in flight.
     */
    private var strategyPreloadJob: Job? = null
    /**
     * Null when creating the default coordinator threw; update checks then show an error instead
     * of running.
     */
    private val updateCoordinator = runCatching { WindowsUpdateCoordinator.createDefault() }.getOrNull()
    /**
     * Release and required flag recorded by the update check; `startOrStopRecording` consults them
     * before starting.
     */
    internal var pendingUpdateRelease: WindowsUpdateRelease? = null
    internal var pendingUpdateRequired = false

    /**
     * Builds and shows the frame, starts the runtime timer and anomaly collection, then runs the
     * startup sequence through `updateAsync`. The follow-up steps run only if that sequence
     * succeeds.
     */
    fun show(onWindowReady: () -> Unit) {
        // Bounds come from the window policy with no saved bounds, resolved against the current
        // screen work areas.
        val bounds = WindowsWindowBoundsPolicy().resolve(null, currentWorkAreas())
        // Closing is routed through the window listener to `close`, so the scope, overlay,
        // controller and latch are always cleaned up before the frame is disposed.
        frame.defaultCloseOperation = WindowConstants.DO_NOTHING_ON_CLOSE
        frame.minimumSize = Dimension(820, 640)
        frame.contentPane = buildContent()
        loadIcon()?.let { frame.iconImage = it.image }
        // `pack` lays out and realizes the frame first; `setBounds` then replaces the packed size
        // with the size the policy chose.
        frame.pack()
        frame.setBounds(bounds.x, bounds.y, bounds.width, bounds.height)
        frame.addWindowListener(object : WindowAdapter() {
            override fun windowClosing(event: WindowEvent) = close()
        })
        frame.isVisible = true
        WindowsStartupDiagnostics.record("swing_window_shown")
        runtimeTimer.start()
        collectSessionAnomalies()
        // The startup sequence calls onWindowReady first, then loads the saved settings and account
        // and applies the startup sync. The follow-up steps run after it, on the EDT.
        updateAsync(
            action = { runStartupSequence(onWindowReady) },
            onSuccess = {
                refreshAccountIdentity()
                refreshSelectedCaptureWindowPreview()
                preloadRecognitionStrategy()
                checkForUpdates(false)
            },
        )
    }

    /**
     * The home panel itself is the whole content pane.
     */
    private fun buildContent(): JPanel = homePanel

    /**
     * Shows an error dialog when no coordinator exists. This happens even for the automatic check
     * at startup, where `interactive` is false.
     */
    private fun checkForUpdates(interactive: Boolean) {
        val coordinator = updateCoordinator ?: run {
            JOptionPane.showMessageDialog(frame, "当前系统无法初始化更新组件", "检查更新", JOptionPane.ERROR_MESSAGE)
            return
        }
        homePanel.setUpdateProgress("正在检查…", false)
        // The check runs on IO; the runner hops back to the EDT before touching Swing or the
        // pending fields.
        scope.launch { runCheckForUpdates(coordinator, this@WindowsLegacyDesktopWindow, interactive) }
    }

    /**
     * Index 0 installs and index 1 closes the app. Closing the dialog returns -1, which matches
     * neither branch, so nothing further happens. An optional update installs only on an explicit
     * Yes.
     */
    internal fun promptUpdate(release: WindowsUpdateRelease, required: Boolean) {
        if (required) {
            val options = arrayOf("立即更新", "退出应用")
            when (JOptionPane.showOptionDialog(
                frame,
                "需要更新到 V${release.version} 后才能开始新的记牌。",
                "必须更新",
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null,
                options,
                options[0],
            )) {
                0 -> installUpdate(release)
                1 -> close()
            }
        } else {
            if (JOptionPane.showConfirmDialog(frame, "发现新版本 V${release.version}，是否立即更新？", "应用更新", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                installUpdate(release)
            }
        }
    }

    /**
     * Returns silently without a coordinator. Otherwise it marks the panel as preparing and runs
     * the install on the IO scope.
     */
    private fun installUpdate(release: WindowsUpdateRelease) {
        val coordinator = updateCoordinator ?: return
        homePanel.setUpdateProgress("准备更新…", false)
        scope.launch { runInstallUpdate(coordinator, release, this@WindowsLegacyDesktopWindow) }
    }

    /**
     * Runs the search off the event thread and delivers the suggestions back on it, so `onResult`
     * may update Swing widgets.
     */
    internal fun loadSuggestions(query: String, type: String?, onResult: (List<String>) -> Unit) {
        scope.launch {
            val values = controller.fuzzySearchSuggestions(query, type)
            SwingUtilities.invokeLater { onResult(values) }
        }
    }

    internal fun openCaptureWindowBrowser() {
        captureWindowBrowser.open(state)
    }

    /**
     * Fetches the window list for the snapshot and then copies only the three window fields onto
     * the latest state. Any other state change made during the fetch survives.
     */
    internal fun refreshCaptureWindowsForBrowser() {
        val snapshot = state
        captureWindowBrowser.setLoading(true)
        scope.launch {
            val result = runCatching { controller.refreshCaptureWindows(snapshot) }
            SwingUtilities.invokeLater {
                result.onSuccess { refreshed ->
                    state = state.copy(
                        captureWindows = refreshed.captureWindows,
                        captureWindowMessage = refreshed.captureWindowMessage,
                        selectedCaptureWindowId = refreshed.selectedCaptureWindowId,
                    )
                    render()
                }
                // Failures keep the existing list and show the exception message, or a fixed retry
                // text when the exception has no message.
                result.onFailure { throwable ->
                    state = state.copy(captureWindowMessage = throwable.message ?: "窗口预览加载失败，请重试")
                    render()
                }
                // Loading is cleared after either outcome.
                captureWindowBrowser.setLoading(false)
            }
        }
    }

    /**
     * Selection is applied at once, and the preview of the newly chosen window is then fetched in
     * the background.
     */
    internal fun selectCaptureWindow(windowId: String) {
        state = controller.selectCaptureWindow(state, windowId)
        render()
        refreshSelectedCaptureWindowPreview()
    }

    /**
     * Does nothing when no window is selected. The fetched list is applied only if the same window
     * is still selected, so a preview that arrives late for an earlier selection is discarded.
     */
    private fun refreshSelectedCaptureWindowPreview() {
        val selectedId = state.selectedCaptureWindowId ?: return
        val snapshot = state
        scope.launch {
            val updated = controller.refreshSelectedCaptureWindowPreview(snapshot)
            SwingUtilities.invokeLater {
                if (state.selectedCaptureWindowId == selectedId) {
                    // Only the window list is taken from the result, so other state changed during
                    // the fetch is kept.
                    state = state.copy(captureWindows = updated.captureWindows)
                    render()
                    // 预览刷新后把主窗口重新置于前台并取得焦点。
                    frame.toFront()
                    frame.requestFocus()
                }
            }
        }
    }

    /**
     * After the controller step succeeds, `handleDesktopDialog` shows whatever dialog the new
     * state asks for.
     */
    internal fun contactService() = updateAsync(DesktopContactServiceRef(controller), ::handleDesktopDialog)
    /**
     * While a required update is pending, it only re-prompts and does not start recording.
     * Otherwise the checks run in order: a running session stops, a blank platform asks for input,
     * a missing window opens the browser, and only then does recording start.
     */
    internal fun startOrStopRecording() {
        if (pendingUpdateRequired) {
            pendingUpdateRelease?.let { promptUpdate(it, true) }
            return
        }
        val current = state
        when {
            current.recordingState == WindowsRecordingState.RUNNING -> stopRecording()
            current.aiRecordState.selectedGamePlatform.isBlank() -> homePanel.requestPlatformInput()
            current.selectedCaptureWindowId == null -> openCaptureWindowBrowser()
            else -> startRecording()
        }
    }
    /**
     * Applies a configuration change synchronously and re-renders. It then restarts the strategy
     * preload, because the preload depends on the configuration.
     */
    internal fun updateConfiguration(transform: (WindowsAiRecordUiState) -> WindowsAiRecordUiState) {
        state = controller.updateConfiguration(state, transform)
        render()
        preloadRecognitionStrategy()
    }

    /**
     * Preloads only for a logged-in user with a chosen platform. Cancelling the previous job
     * leaves only the preload for the newest configuration running.
     */
    internal fun preloadRecognitionStrategy() {
        val current = state
        if (!current.profileState.isLoggedIn || current.aiRecordState.selectedGamePlatform.isBlank()) return
        strategyPreloadJob?.cancel()
        val snapshot = state
        strategyPreloadJob = scope.launch { controller.preloadRecognitionStrategy(snapshot) }
    }

    /**
     * Takes `busy` itself instead of using `updateAsync`, because it first shows a STARTING state
     * with a fresh attempt id. It then tracks analytics around the controller call, and on failure
     * it brings the frame forward and shows the failure dialog.
     */
    private fun startRecording() {
        if (!busy.compareAndSet(false, true)) return
        val attemptId = UUID.randomUUID().toString()
        // May be null if the selected id is no longer in the list; analytics then records a null
        // process name.
        val selectedWindow = state.captureWindows.firstOrNull { it.id == state.selectedCaptureWindowId }
        val requested = state
        val startedAtMs = System.currentTimeMillis()
        val starting = requested.copy(
            recordingState = WindowsRecordingState.STARTING,
            startMessage = "正在启动记牌",
            startAttemptId = attemptId,
            startErrorCode = null,
            startErrorDetail = null,
        )
        // Shared properties for every event of this attempt, keyed by the attempt id so that
        // start, success and failure events can be matched.
        val analyticsProperties = mapOf(
            "attempt_id" to attemptId,
            "window_process" to selectedWindow?.processName,
            "game_name" to requested.aiRecordState.selectedGamePlatform,
            "game_mode" to requested.aiRecordState.effectiveGameMode,
            "player_count" to requested.aiRecordState.selectedPlayerCount,
            "deck_count" to requested.aiRecordState.selectedDeckCount,
        )
        state = starting
        render()
        scope.launch {
            analytics.track("Home_StartTracking", analyticsProperties)
            analytics.track("Recorder_ScreenCapture_Start_Attempt", analyticsProperties)
            // CancellationException is itself a RuntimeException, so it has to be caught and
            // rethrown first. Without that, closing the window during a start would be recorded as
            // a UI_START_EXCEPTION failure.
            val updated = try {
                controller.startRecording(requested, attemptId)
            } catch (error: CancellationException) {
                throw error
            } catch (error: RuntimeException) {
                analytics.track(
                    "Recorder_ScreenCapture_Start_Failed",
                    analyticsProperties + mapOf(
                        "result" to "failed",
                        "error_code" to "UI_START_EXCEPTION",
                        "error_type" to error.javaClass.simpleName,
                        "elapsed_ms" to System.currentTimeMillis() - startedAtMs,
                    ),
                )
                // Builds the failed state from `starting`, so the attempt id is kept, and records
                // the exception class and message as detail for the clipboard report.
                starting.copy(
                    recordingState = WindowsRecordingState.FAILED,
                    startMessage = "识别运行异常，请稍后重试",
                    startErrorCode = "UI_START_EXCEPTION",
                    startErrorDetail = "${error.javaClass.name}: ${error.message.orEmpty()}",
                )
            }
            // The exception path already sent its failure event, so this branch reports only
            // controller-returned outcomes. For example, a RUNNING result is tracked as success
            // with result "running"; any other state is tracked as failure.
            if (updated.startErrorCode != "UI_START_EXCEPTION") {
                val eventName = if (updated.recordingState == WindowsRecordingState.RUNNING) {
                    "Recorder_ScreenCapture_Start_Success"
                } else "Recorder_ScreenCapture_Start_Failed"
                analytics.track(
                    eventName,
                    analyticsProperties + mapOf(
                        "result" to updated.recordingState.name.lowercase(Locale.ROOT),
                        "error_code" to updated.startErrorCode,
                        "elapsed_ms" to System.currentTimeMillis() - startedAtMs,
                    ),
                )
            }
            SwingUtilities.invokeLater {
                // Cleared on the event thread together with applying the state, so the runtime
                // timer never sees RUNNING while the start is still in progress.
                busy.set(false)
                state = updated
                render()
                if (updated.recordingState == WindowsRecordingState.FAILED) {
                    frame.isVisible = true
                    // Clears only the iconified bit. A frame that was minimised while maximised
                    // goes back to maximised instead of normal.
                    frame.extendedState = frame.extendedState and Frame.ICONIFIED.inv()
                    frame.toFront()
                    showStartFailureDialog()
                } else {
                    handleDesktopDialog()
                }
            }
        }
    }

    /**
     * Builds a key from attempt id, error code and message, and returns early if that key was
     * already shown. A null part becomes "null" in the key, so a failure with no attempt id still
     * dedupes. For example, attempt "a1", code "E2" and message "m" give "a1|E2|m".
     */
    private fun showStartFailureDialog() {
        val failureKey = listOf(state.startAttemptId, state.startErrorCode, state.startMessage).joinToString("|")
        if (failureKey == lastShownFailureKey) return
        lastShownFailureKey = failureKey
        val presentation = startFailurePresentation(state.startErrorCode)
        // The report number is the first 8 characters of the attempt id, upper-cased; for example
        // "3f2a9c1b-…" becomes "3F2A9C1B".
        val report = state.startAttemptId?.take(8)?.uppercase(Locale.ROOT)
        val text = buildString {
            appendLine(state.startMessage ?: "记牌运行异常")
            appendLine(presentation.helpText)
            if (!report.isNullOrBlank()) appendLine("问题编号：$report")
            append("复制后可直接发送给客服，帮助更快定位问题。")
        }
        // The retry and reselect buttons appear only when the presentation allows them, so the
        // button indexes shift. The choice is therefore matched by label, not by position.
        val actions = buildList {
            if (presentation.canRetryAfterShowingWindow) add("显示游戏并重试")
            if (presentation.canReselectWindow) add("重新选择窗口")
            add("复制详细信息")
            add("联系客服")
            add("关闭")
        }
        // The dialog returns the clicked index, or -1 when closed. `getOrNull` maps -1 to null,
        // which falls through to the no-op branch.
        when (actions.getOrNull(
            JOptionPane.showOptionDialog(
                frame,
                text,
                "开始记牌失败",
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.ERROR_MESSAGE,
                null,
                actions.toTypedArray(),
                actions.first(),
            ),
        )) {
            "显示游戏并重试" -> startOrStopRecording()
            "重新选择窗口" -> openCaptureWindowBrowser()
            "复制详细信息" -> copyStartFailureDetails()
            "联系客服" -> contactService()
            else -> Unit
        }
    }

    /**
     * Copies a diagnostic text built from the state, the app version and the OS description to the
     * system clipboard, then confirms the copy.
     */
    private fun copyStartFailureDetails() {
        val diagnostics = state.startFailureClipboardText(
            appVersion = "${WindowsBuildEnvironment.versionName} (${WindowsBuildEnvironment.versionCode}, ${WindowsBuildEnvironment.channel})",
            systemVersion = listOfNotNull(
                System.getProperty("os.name"),
                System.getProperty("os.version"),
                System.getProperty("os.arch"),
            ).joinToString(" "),
        )
        Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(diagnostics), null)
        JOptionPane.showMessageDialog(
            frame,
            "详细信息已复制",
            "开始记牌失败",
            JOptionPane.INFORMATION_MESSAGE,
        )
    }
    /**
     * Goes through `updateAsync`, so a stop request made while another operation is busy is
     * dropped.
     */
    private fun stopRecording() {
        analytics.track("Home_StopTracking")
        updateAsync({ controller.stopRecording(it) })
    }
    /**
     * Resets synchronously on the event thread; it does not check or take `busy`.
     */
    internal fun resetGame() {
        analytics.track("Game_Manual_Reset")
        state = controller.resetGame(state)
        render()
    }

    /**
     * Logs out only after a Yes. The analytics account is cleared only when the controller logout
     * succeeds.
     */
    private fun logout() {
        if (JOptionPane.showConfirmDialog(frame, "确定退出当前账号？", "退出登录", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return
        updateAsync({ controller.logout(it) }) {
            analytics.clearAccount()
        }
    }

    /**
     * Timer tick: runs only while recording and while no async operation holds `busy`. It pulls
     * the live recognition snapshot, shows the failure dialog if recording turned FAILED, and on
     * every second tick (about once a second) refreshes the capture windows.
     */
    private fun refreshRuntime() {
        if (state.recordingState != WindowsRecordingState.RUNNING || busy.get()) return
        state = controller.refreshLiveRecognitionSnapshot(state)
        render()
        if (state.recordingState == WindowsRecordingState.FAILED) showStartFailureDialog()
        captureRefreshTicks += 1
        if (captureRefreshTicks >= 2) {
            captureRefreshTicks = 0
            // `updateAsync` itself returns early while busy. In that case the window refresh for
            // this tick is skipped and the counter has already been reset.
            updateAsync({ current ->
                val refreshed = controller.refreshCaptureWindows(current)
                refreshed.copy(
                    captureWindows = refreshed.captureWindows.map { window ->
                        val previousPreview = current.captureWindows.firstOrNull { it.id == window.id }?.thumbnailPng
                        if (window.thumbnailPng == null && previousPreview != null) {
                            // 刷新结果缺少缩略图时沿用上一张。
                            window.copy(thumbnailPng = previousPreview)
                        } else window
                    },
                )
            })
        }
    }

    /**
     * Pushes the current state to the home panel, to the window browser when it is open, and to
     * the overlay. The `rendering` flag is reset in `finally`, so a failing widget cannot leave
     * listeners muted.
     */
    internal fun render() {
        rendering = true
        try {
            homePanel.render(state, busy.get())
            if (captureWindowBrowser.isShowing()) captureWindowBrowser.render(state)
            overlay.update(state)
        } finally {
            rendering = false
        }
    }

    /**
     * Opens the modal login dialog. Because it is modal, `isVisible = true` blocks until the
     * dialog is disposed. The phone and code steps are rebuilt by `renderAuth`; sending and
     * submitting move the controller's auth flow and hand the network work to the IO scope.
     */
    private fun showLoginDialog() {
        state = controller.openLogin(state)
        val dialog = JDialog(frame, "登录", true)
        dialog.defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
        val container = JPanel(BorderLayout())
        val phoneField = JTextField(18)
        phoneField.text = state.authState.phone
        val codeField = JPasswordField(8)
        val codeError = JLabel(" ").apply { foreground = LegacyUiColors.ERROR }
        val resendButton = JButton()
        val loginButton = JButton()
        // Starts as a no-op so the local functions below can capture the variable before the real
        // renderer is assigned.
        var renderAuth: () -> Unit = {}
        val agreementCheckbox = JCheckBox("我已阅读并同意用户协议和隐私政策").apply {
            isSelected = state.authState.agreementAccepted
        }
        // Opens the page in the system browser; any failure, such as no desktop support, shows an
        // error in the dialog.
        fun openAgreement(url: String) {
            runCatching { Desktop.getDesktop().browse(URI(url)) }
                .onFailure {
                    JOptionPane.showMessageDialog(dialog, "无法打开页面，请稍后重试", "登录", JOptionPane.ERROR_MESSAGE)
                }
        }
        // Counts down while seconds remain, and is enabled only in CODE_SENT once the countdown
        // has reached zero.
        fun renderResendButton() {
            val current = state.authState
            resendButton.text = if (current.resendSeconds > 0) {
                "${current.resendSeconds} 秒后重发"
            } else {
                "重新发送"
            }
            resendButton.isEnabled = current.flow == WindowsAccountFlowState.CODE_SENT && current.resendSeconds == 0
        }
        // Copies the phone and agreement from the widgets into the state before asking the
        // controller to begin. If the controller does not move to SENDING_CODE, for example
        // because of validation, no request is launched and the re-render shows its error.
        fun sendCode() {
            state = controller.updateAuthPhone(state, phoneField.text)
            state = controller.updateAuthAgreement(state, agreementCheckbox.isSelected)
            val requestedAtMs = System.currentTimeMillis()
            state = controller.beginSendLoginCode(state, requestedAtMs)
            renderAuth()
            val requested = state.authState
            if (requested.flow != WindowsAccountFlowState.SENDING_CODE) return
            analytics.track("Auth_SMS_CodeSending")
            // The result is applied on the EDT only while the dialog shows and no newer send
            // replaced this one.
            scope.launch { sendLoginCode(requested, requestedAtMs, dialog, renderAuth) }
        }

        // Works only while the dialog shows and a code has been sent. The code is read from the
        // field, and the request is launched only if the controller moved to AUTHENTICATING.
        fun submitLogin() {
            if (!dialog.isShowing) return
            val awaitingCode = state.authState.flow == WindowsAccountFlowState.CODE_SENT
            if (!awaitingCode) return
            state = controller.updateAuthCode(state, String(codeField.password))
            state = controller.beginSubmitLogin(state)
            renderAuth()
            val requested = state.authState
            if (requested.flow != WindowsAccountFlowState.AUTHENTICATING) return
            analytics.track("Auth_SMS_LoginStarted")
            // Qualified with the outer class so that the window's own `submitLogin` is called with
            // the captured auth state, not this local function.
            scope.launch { this@WindowsLegacyDesktopWindow.submitLogin(requested, dialog, renderAuth) }
        }

        // Rebuilds the dialog body from the auth flow. CODE_SENT and AUTHENTICATING show the code
        // step; every other flow shows the phone step.
        renderAuth = {
            val current = state.authState
            container.removeAll()
            val awaitingCode = current.flow in setOf(
                WindowsAccountFlowState.CODE_SENT,
                WindowsAccountFlowState.AUTHENTICATING,
            )
            container.add(JPanel().apply {
                layout = BoxLayout(this, BoxLayout.Y_AXIS)
                border = BorderFactory.createEmptyBorder(18, 20, 14, 20)
                if (awaitingCode) {
                    add(JLabel("请输入发送至 ${current.phone} 的 4 位验证码"))
                    add(Box.createVerticalStrut(10))
                    // The field is rewritten only when it differs from the state, so re-rendering
                    // does not reset the caret while the user types.
                    if (String(codeField.password) != current.code) codeField.text = current.code
                    // The field is disabled during AUTHENTICATING, and the login button text
                    // follows that enabled state.
                    codeField.isEnabled = current.flow == WindowsAccountFlowState.CODE_SENT
                    add(codeField)
                    add(Box.createVerticalStrut(8))
                    codeError.text = current.errorMessage ?: " "
                    add(codeError)
                    add(Box.createVerticalStrut(8))
                    add(JPanel(FlowLayout(FlowLayout.LEFT, 8, 0)).apply {
                        add(JButton("返回修改手机号").apply {
                            isEnabled = current.flow != WindowsAccountFlowState.AUTHENTICATING
                            addActionListener {
                                state = controller.backToAuthPhone(state)
                                renderAuth()
                                SwingUtilities.invokeLater { phoneField.requestFocusInWindow() }
                            }
                        })
                        renderResendButton()
                        add(resendButton)
                        loginButton.text = if (codeField.isEnabled) "登录" else "正在登录…"
                        // Login requires exactly 4 characters; for example "123" keeps the button
                        // disabled.
                        loginButton.isEnabled = codeField.isEnabled && current.code.length == 4
                        add(loginButton)
                    })
                } else {
                    add(JLabel("手机号"))
                    add(Box.createVerticalStrut(6))
                    // The phone step reloads phone and agreement from the state, so the values
                    // survive going back from the code step.
                    phoneField.text = current.phone
                    add(phoneField)
                    add(Box.createVerticalStrut(10))
                    agreementCheckbox.isSelected = current.agreementAccepted
                    add(agreementCheckbox)
                    add(JPanel(FlowLayout(FlowLayout.LEFT, 6, 0)).apply {
                        add(JButton("用户协议").apply {
                            addActionListener {
                                openAgreement("https://www.product.example/agreements/user-agreement.html")
                            }
                        })
                        add(JButton("隐私政策").apply {
                            addActionListener {
                                openAgreement("https://www.product.example/agreements/privacy-policy.html")
                            }
                        })
                    })
                    add(JLabel(current.errorMessage ?: " ").apply { foreground = LegacyUiColors.ERROR })
                    add(Box.createVerticalStrut(8))
                    // Shows sending text and disables itself while a send is in flight, so the
                    // code cannot be requested twice.
                    add(JButton(if (current.flow == WindowsAccountFlowState.SENDING_CODE) "正在发送…" else "发送验证码").apply {
                        isEnabled = current.flow != WindowsAccountFlowState.SENDING_CODE
                        addActionListener { sendCode() }
                    })
                }
            }, BorderLayout.CENTER)
            container.revalidate()
            container.repaint()
            dialog.pack()
            if (awaitingCode && codeField.isEnabled) codeField.requestFocusInWindow()
        }
        // Ignores edits unless the dialog is showing and the flow is CODE_SENT, and ignores text
        // identical to the stored code. This prevents the field rewrite below from looping back
        // into this handler.
        codeField.onLegacyVerificationCodeEdited { updatedCode ->
            if (!dialog.isShowing || state.authState.flow != WindowsAccountFlowState.CODE_SENT) return@onLegacyVerificationCodeEdited
            val previous = state.authState.code
            if (updatedCode == previous) return@onLegacyVerificationCodeEdited
            // The controller may accept a different code than was typed; the field is then
            // rewritten to the accepted value.
            state = controller.updateAuthCode(state, updatedCode)
            if (updatedCode != state.authState.code) {
                // 输入框与控制器接受的验证码保持一致。
                codeField.text = state.authState.code
            }
            codeError.text = state.authState.errorMessage ?: " "
            loginButton.isEnabled = state.authState.code.length == 4
            // 验证码满 4 位且有变化时自动登录。
            if (loginButton.isEnabled && state.authState.code != previous) submitLogin()
        }
        // Both buttons are created once and re-added on each render, so their listeners are
        // attached here only once.
        resendButton.addActionListener { sendCode() }
        loginButton.addActionListener { submitLogin() }
        dialog.contentPane = container
        // Ticks every second, but only while the dialog shows in CODE_SENT with seconds left. Only
        // the resend button is redrawn, so the code field is not rebuilt.
        val countdown = Timer(1_000) {
            val current = state.authState
            if (dialog.isShowing && current.flow == WindowsAccountFlowState.CODE_SENT && current.resendSeconds > 0) {
                state = controller.tickAuth(state, System.currentTimeMillis())
                renderResendButton()
            }
        }
        // The listener receives the countdown, so it can handle the timer when the dialog closes.
        dialog.addWindowListener(LoginDialogWindowListener(phoneField, countdown, this))
        // Escape disposes the dialog from any focused child.
        dialog.rootPane.registerKeyboardAction(
            { dialog.dispose() },
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW,
        )
        // Renders before packing, so the first pack measures the real step content.
        renderAuth()
        dialog.minimumSize = Dimension(440, 260)
        dialog.pack()
        dialog.setLocationRelativeTo(frame)
        countdown.start()

        // Queued before the modal `setVisible` blocks; the modal event loop runs it once the
        // dialog is on screen.
        SwingUtilities.invokeLater { phoneField.requestFocusInWindow() }
        dialog.isVisible = true
    }

    /**
     * Opens the non-modal membership dialog, so `isVisible = true` returns at once, and then
     * starts polling and plan loading. `prepareEntry = false` keeps the membership state a caller
     * has already set up, for example by an upgrade choice.
     */
    private fun showMembershipDialog(prepareEntry: Boolean = true) {
        if (prepareEntry) state = controller.openMembership(state)
        val dialog = JDialog(frame, "会员订阅", false)
        dialog.defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
        val plansCombo = JComboBox<PlanChoice>()
        val description = JTextArea(4, 36).apply {
            isEditable = false
            lineWrap = true
            wrapStyleWord = true
            background = UIManager.getColor("Panel.background")
        }
        val statusLabel = JLabel("正在加载会员套餐…")
        val qrLabel = JLabel("", JLabel.CENTER)
        val createButton = JButton("微信扫码支付")

        val content = JPanel(BorderLayout(0, 10)).apply {
            border = BorderFactory.createEmptyBorder(14, 16, 14, 16)
            add(plansCombo, BorderLayout.NORTH)
            add(JScrollPane(description).apply { border = null }, BorderLayout.CENTER)
            add(qrLabel, BorderLayout.EAST)
            add(JPanel(BorderLayout()).apply {
                add(statusLabel, BorderLayout.CENTER)
                add(createButton, BorderLayout.EAST)
            }, BorderLayout.SOUTH)
        }
        dialog.contentPane = content
        // Skips the events `setItems` fires during `renderMembership`; only a user's pick reaches
        // the controller.
        plansCombo.addActionListener {
            if (rendering) return@addActionListener
            (plansCombo.selectedItem as? PlanChoice)?.plan?.let { plan ->
                state = controller.selectMembershipPlan(state, plan.planCode)
                renderMembership(plansCombo, description, statusLabel, qrLabel, createButton, dialog)
            }
        }
        // Records the currently shown plan as selected before creating the payment. If the
        // controller then asks for login, this dialog is replaced by the login dialog.
        createButton.addActionListener {
            val plan = (plansCombo.selectedItem as? PlanChoice)?.plan ?: return@addActionListener
            state = controller.selectMembershipPlan(state, plan.planCode)
            updateAsync(MembershipPaymentAction(controller)) {
                if (state.dialog == WindowsDesktopDialog.LOGIN) {
                    dialog.dispose()
                    showLoginDialog()
                } else {
                    renderMembership(plansCombo, description, statusLabel, qrLabel, createButton, dialog)
                }
            }
        }
        val refreshPayment = MembershipRefresher(this)
        // Every 2 seconds, while no operation is busy and the controller still wants to poll,
        // refreshes the payment through `updateAsync` and redraws.
        val timer = Timer(2_000) {
            if (
                !busy.get() &&
                controller.shouldPollMembershipPayment(state.membershipPaymentState)
            ) {
                // Once fulfilment succeeded the membership is refreshed too, and polling stops.
                updateAsync({ refreshPayment(it) }) {
                    renderMembership(plansCombo, description, statusLabel, qrLabel, createButton, dialog)
                }
            }
        }
        // DISPOSE_ON_CLOSE fires `windowClosed`, which stops the poller, so no refresh runs for a
        // closed dialog.
        dialog.addWindowListener(object : WindowAdapter() {
            override fun windowClosed(event: WindowEvent) {
                timer.stop()
            }
        })
        dialog.minimumSize = Dimension(520, 220)
        dialog.pack()
        dialog.setLocationRelativeTo(frame)
        dialog.isVisible = true
        // Polling starts after the dialog shows; plans are then loaded, and the dialog is drawn
        // again once they arrive.
        timer.start()
        updateAsync(MembershipPlansLoader(controller)) {
            renderMembership(plansCombo, description, statusLabel, qrLabel, createButton, dialog)
        }
    }

    /**
     * Redraws the membership dialog from the payment state while `rendering` is set, so combo
     * changes made here do not trigger plan selection.
     */
    internal fun renderMembership(
        plansCombo: JComboBox<PlanChoice>,
        description: JTextArea,
        statusLabel: JLabel,
        qrLabel: JLabel,
        createButton: JButton,
        dialog: JDialog,
    ) {
        val payment = state.membershipPaymentState
        rendering = true
        try {
            // The preselected item is the plan whose code equals the selected plan code, or none
            // if no plan matches.
            val choices = payment.plans.map { PlanChoice(it) }
            setItems(plansCombo, choices, choices.firstOrNull { it.plan.planCode == payment.selectedPlanCode })
            val selected = (plansCombo.selectedItem as? PlanChoice)?.plan
            // Joins description and features, dropping blank parts. For example, an empty
            // description with features "A" and "B" gives "A\nB".
            description.text = selected?.let { plan ->
                listOf(plan.description, plan.features.joinToString("\n"))
                    .filter { it.isNotBlank() }
                    .joinToString("\n")
            } ?: ""
            // A controller message takes priority; otherwise the text depends on whether any plans
            // exist.
            statusLabel.text = payment.message ?: if (choices.isEmpty()) "暂无可购买套餐" else "请选择套餐"
            qrLabel.icon = decodeQr(payment.qrCodeBase64)
            // With no QR image, the east area shrinks to zero size so the description gets the
            // width.
            qrLabel.preferredSize = if (qrLabel.icon == null) Dimension(0, 0) else Dimension(220, 220)
            // Buying needs at least one plan and no running async operation.
            createButton.isEnabled = choices.isNotEmpty() && !busy.get()
            dialog.pack()
        } finally {
            rendering = false
        }
    }

    /**
     * Shows the dialog the current state asks for. With no dialog set, it opens membership only
     * when the route is membership and there is an entry notice to show.
     */
    internal fun handleDesktopDialog() {
        when (state.dialog) {
            null -> {
                if (state.selectedRoute == WindowsNavigationRoute.MEMBERSHIP && state.membershipPaymentState.entryNotice.isNullOrBlank().not()) {
                    showMembershipDialog(prepareEntry = false)
                }
            }
            WindowsDesktopDialog.LOGIN -> showLoginDialog()
            WindowsDesktopDialog.NEED_VIP, WindowsDesktopDialog.NEED_SVIP -> {
                val svip = state.dialog == WindowsDesktopDialog.NEED_SVIP
                // Button index 0 ("立即升级") equals `YES_OPTION`. Any other result, including closing
                // the dialog, dismisses it in the state.
                when (JOptionPane.showOptionDialog(frame, if (svip) "4-6 人玩法为 SVIP 特有，升级后可使用。" else "VIP 会员可使用 2-3 人模式，升级后解锁记牌功能。", if (svip) "需要 SVIP" else "需要 VIP", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, arrayOf("立即升级", "关闭"), "立即升级")) {
                    JOptionPane.YES_OPTION -> {
                        // SVIP is requested for the SVIP dialog and VIP otherwise, and membership
                        // opens with that upgrade state already prepared.
                        state = controller.openMembershipUpgrade(state, if (svip) WindowsMembershipTier.SVIP else WindowsMembershipTier.VIP)
                        render()
                        showMembershipDialog(prepareEntry = false)
                    }
                    else -> {
                        state = controller.dismissDialog(state)
                        render()
                    }
                }
            }
            // Retry (index 0) refreshes membership as a foreground refresh, and the dialog is
            // dismissed only if that refresh succeeds.
            WindowsDesktopDialog.MEMBERSHIP_UNVERIFIED -> when (JOptionPane.showOptionDialog(frame, "暂时无法确认会员权益，请检查网络后重试。", "会员状态待验证", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, arrayOf("重试", "关闭"), "重试")) {
                JOptionPane.YES_OPTION -> updateAsync({ controller.refreshMembership(it, WindowsMembershipRefreshReason.FOREGROUND) }) {
                    state = controller.dismissDialog(state)
                    render()
                }
                else -> { state = controller.dismissDialog(state); render() }
            }
            // Confirming first updates the state for the device change, then opens login.
            WindowsDesktopDialog.DEVICE_MISMATCH -> when (JOptionPane.showOptionDialog(frame, "您的账号已在其他设备登录，请重新登录。", "账号已在其他设备登录", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, arrayOf("重新登录"), "重新登录")) {
                JOptionPane.YES_OPTION -> { state = controller.confirmDeviceMismatch(state); render(); showLoginDialog() }
            }
            WindowsDesktopDialog.CUSTOMER_SERVICE_QR -> showCustomerServiceQrDialog(state.customerServiceQrUrl)
        }
    }

    /**
     * A blank URL only dismisses the dialog in the state. Otherwise the modal dialog shows a
     * placeholder while the image downloads on the IO scope.
     */
    private fun showCustomerServiceQrDialog(imageUrl: String?) {
        if (imageUrl.isNullOrBlank()) {
            state = controller.dismissDialog(state)
            return
        }
        val dialog = JDialog(frame, "联系客服", true)
        val imageLabel = JLabel("二维码加载中…", JLabel.CENTER)
        dialog.contentPane = JPanel(BorderLayout(0, 10)).apply {
            border = BorderFactory.createEmptyBorder(16, 18, 16, 18)
            add(JLabel("使用微信扫一扫联系客服", JLabel.CENTER), BorderLayout.NORTH)
            add(imageLabel, BorderLayout.CENTER)
            add(JButton("关闭").apply { addActionListener { dialog.dispose() } }, BorderLayout.SOUTH)
        }
        // Closing by button or frame close always dismisses the dialog in the state and
        // re-renders.
        dialog.addWindowListener(object : WindowAdapter() {
            override fun windowClosed(event: WindowEvent) {
                state = controller.dismissDialog(state)
                render()
            }
        })
        dialog.setSize(360, 420)
        dialog.setLocationRelativeTo(frame)
        // Launched before the modal dialog blocks; the result is applied on the event thread only
        // if the dialog is still showing.
        scope.launch {
            // A new client with a 5-second connect timeout and the system default proxy, plus a
            // 10-second request timeout below.
            val client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .proxy(java.net.ProxySelector.getDefault())
                .build()
            // Any network error, or bytes that ImageIO cannot decode (`read` returns null), ends
            // with a null icon and a failure text.
            val icon = runCatching {
                val request = HttpRequest.newBuilder(URI.create(imageUrl))
                    .timeout(Duration.ofSeconds(10))
                    .GET()
                    .build()
                val bytes = client.send(request, HttpResponse.BodyHandlers.ofByteArray()).body()
                ImageIO.read(ByteArrayInputStream(bytes))?.let { ImageIcon(it) }
            }.getOrNull()
            SwingUtilities.invokeLater {
                if (!dialog.isShowing) return@invokeLater
                if (icon == null) imageLabel.text = "二维码加载失败，请稍后重试"
                else {
                    imageLabel.icon = icon
                    imageLabel.text = null
                }
            }
        }
        dialog.isVisible = true
    }

    /**
     * Sets the analytics account only when a user id is present.
     */
    private fun refreshAccountIdentity() {
        state.profileState.userId?.let(analytics::setAccount)
    }

    /**
     * Collects controller anomalies on the IO scope for as long as the scope lives; `close` ends
     * it by cancelling the scope.
     */
    private fun collectSessionAnomalies() {
        val collector = SessionAnomalyCollector(this)
        scope.launch {
            controller.sessionAnomalies.collect { anomaly ->
                analytics.clearAccount()
                // The collector applies the anomaly on the EDT and shows the dialog it leads to.
                collector.emit(anomaly)
            }
        }
    }

    /**
     * Runs `action` on a snapshot in the IO scope and replaces `state` with its result on the
     * event thread. Any change made to `state` on the event thread in the meantime is overwritten.
     * A call made while `busy` is set returns at once and the action never runs.
     */
    private fun updateAsync(
        action: suspend (WindowsDesktopUiState) -> WindowsDesktopUiState,
        onSuccess: () -> Unit = {},
    ) {
        if (!busy.compareAndSet(false, true)) return
        // Renders once after taking `busy`, so the panel can show the busy state before the work
        // starts.
        render()
        val snapshot = state
        scope.launch {
            val result = runCatching {
                action(snapshot)
            }.onFailure { throwable ->
                if (throwable is CancellationException) throw throwable
            }
            SwingUtilities.invokeLater {
                // Cleared before the result is applied, so `onSuccess` may start another
                // `updateAsync` right away.
                busy.set(false)
                result.onSuccess {
                    state = it
                    render()
                    onSuccess()
                }.onFailure {
                    // Failures leave `state` unchanged and show the exception message; `onSuccess`
                    // is not called.
                    JOptionPane.showMessageDialog(frame, "操作失败：${it.message}", frame.title, JOptionPane.ERROR_MESSAGE)
                    render()
                }
            }
        }
    }

    /**
     * Stops the runtime timer first so no tick runs after teardown, then cancels all coroutines.
     * Controller and analytics failures are swallowed, so the frame is always disposed and the
     * latch always released.
     */
    internal fun close() {
        runtimeTimer.stop()
        scope.cancel()
        overlay.close()
        runCatching { controller.shutdown() }
        runCatching { analytics.close() }
        frame.dispose()
        closed.countDown()
    }
    /**
     * Returns null when the resource is missing, and `show` then keeps the default frame icon.
     */
    private fun loadIcon(): ImageIcon? = javaClass.classLoader.getResource("images/radius_logo.png")?.let(::ImageIcon)
}
