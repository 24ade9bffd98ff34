/*
 * Renders the input method's desktop shell: a scrolling list of showcase, runtime, hotkey, action,
 * candidate and phrase sections, a column of toggle buttons in the top-right corner, and update
 * dialogs above them. Caller state is first narrowed into localState and then read by every
 * section, while user actions leave through the callback parameters. Two remembered holders track
 * which hotkey action or entry shortcut editor is open, and the toggles keep them from both being
 * open at once. A set of update holders is filled by the startup checker or the check button, read
 * through the read helpers and consumed by the required or optional dialog. The finished content
 * is mounted in one of three hosts: the IME presentation host, a Dialog window, or inline.
 */
package com.velvitix.windows.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import com.velvitix.windows.app.ui.components.windowsUpdateFailureMessage
import com.velvitix.windows.app.update.WindowsUpdateCheckResult
import com.velvitix.windows.app.update.WindowsUpdateCoordinator
import com.velvitix.windows.app.update.WindowsUpdateInstallResult
import com.velvitix.windows.app.update.WindowsUpdateRelease
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Immutable snapshot handed in by the caller each frame; the shell never mutates it and only
 * derives a copy with a narrowed showCandidateOverlay, so defaults such as showCandidateOverlay =
 * true can still render as hidden when previewText is blank.
 */
data class WindowsDesktopShellState(
    val sunRunning: Boolean,
    val selectedText: String,
    val previewText: String,
    val previewReason: String,
    val candidates: List<WindowsCandidateBarItem>,
    val selectedPhrases: List<WindowsPhraseRecord>,
    val showCandidateOverlay: Boolean = true,
    val imeWindowVisible: Boolean = false,
    val imeInputActive: Boolean = false,
    val imeCompositionActive: Boolean = false,
    val imeHotkeyText: String = "Ctrl+Space",
    val imeStatusText: String = "等待输入法状态",
    val hotkeySettings: WindowsHotkeySettings = WindowsHotkeySettings(),
    val switcherBindings: WindowsSwitcherHotkeyBindings = WindowsSwitcherHotkeyBindings(),
    val hotkeyErrorKeys: Set<WindowsHotkeyAction> = emptySet(),
    val inputMode: WindowsInputMode = WindowsInputMode.CHINESE,
    val doublePinyinEnabled: Boolean = false,
    val doublePinyinScheme: WindowsDoublePinyinScheme = WindowsDoublePinyinScheme.XIAOHE,
    val cloudPinyinEnabled: Boolean = true,
    val cloudPinyinStatusText: String = "已开启；在线服务不可用时自动使用本地候选",
    val emojiCandidatesEnabled: Boolean = true,
    val quickstartDismissed: Boolean = false,
)

/**
 * Stateless toward its inputs except for UI-only memory (expanded editors and update flow); every
 * persistent change goes out through a callback or a write helper, so the caller must feed back a
 * new state for labels and lists to change.
 */
@Composable
fun WindowsDesktopShell(
    state: WindowsDesktopShellState,
    onHotkeyChanged: (WindowsHotkeyAction, WindowsHotkeySpec) -> Unit,
    onEntryHotkeyChanged: (WindowsSwitcherHotkeyBinding, WindowsHotkeySpec) -> Unit,
    onResetDefaults: () -> Unit,
    onResetEntryDefaults: () -> Unit,
    onClearHotkey: (WindowsHotkeyAction) -> Unit,
    onClearEntryHotkey: (WindowsSwitcherHotkeyBinding) -> Unit,
    onCommitSelected: () -> Unit,
    onCommitRaw: () -> Unit,
    onCommitCandidate: (WindowsCommitCandidate) -> Unit,
    onAddPhrase: (String) -> Boolean,
    onDeletePhrase: (String) -> Unit,
    onOpenSettings: () -> Unit,
    onCheckUpdate: () -> Unit = {},
    modifier: Modifier = Modifier,
    listState: LazyListState = rememberLazyListState(),
    initialExpandedHotkeyAction: WindowsHotkeyAction? = null,
    imePresentation: WindowsImePresentation? = null,
    updateCoordinator: WindowsUpdateCoordinator? = null,
    onRequestExit: () -> Unit = {},
) {
    // remember has no key, so initialExpandedHotkeyAction is read only on first composition; later
    // changes to that argument are ignored while the shell stays composed.
    val expandedHotkeyAction = remember {
        mutableStateOf(initialExpandedHotkeyAction)
    }
    // Starts collapsed; the toggle callbacks below pair each write here with an onToggleExclusive
    // call on expandedHotkeyAction, and the other way round.
    val expandedEntryShortcut = remember {
        mutableStateOf<WindowsSwitcherHotkeyBinding?>(null)
    }
    // Both branches build DialogProperties with the same values (no back or outside dismissal, not
    // focusable, transparent, no platform width); they differ only in which host receives them:
    // the Dialog below when imePresentation is null, WindowsImeHostPresentation otherwise.
    val shellWindowProperties = if (imePresentation == null) {
        DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            // 目标:
            //     设置窗口只由标题区关闭，托盘菜单只负责重新打开
            // 输入:
            //     当前为独立 Compose Dialog 窗口
            // 输出:
            //     独立窗口不会被窗口系统意外摧毁
            // 验收标准:
            //     宿主隐藏或关闭后，只会走显式隐藏路径
            // 是否兼容 Android 原逻辑:
            //     是；不影响手机侧页面结构
            usePlatformDefaultWidth = false,
            // 目标:
            //     保留悬浮候选固有的窗口级焦点语义
            // 输入:
            //     除 Dialog Window 本体外，仍需要绑定 IME 锚点组件做 anchor-relative 对齐
            // 输出:
            //     candidate bar 不夺焦、不跟随进程级焦点变化显隐，同时 electric overlay
            //     继续与候选条共享同一套几何与命中基准
            // 验收标准:
            //     点击外部不会关闭 IME Dialog，Windows 平台也不会把它额外改成 utility tool window
            // 是否兼容 Android 原逻辑:
            //     是；Android 虽不消费该 DialogProperties，但本平台保留候选窗稳定行为
            dismissWithPointerMovedAwayOnHover = false,
            dismissWithPointerMovedAwayOnUnhover = true,
            focusable = false,
            securePolicy = SecureFlagPolicy.SecureOff,
            windowTransparent = true,
        )
    } else {
        DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            // 目标:
            //     IME 候选窗由独立的下渲染宿主控制显隐，这里只负责无边框、透明、不可聚焦
            // 输入:
            //     外层 headless Dialog 只复用 platform dialog 的窗口属性，不再直接参与 IME 坐标
            // 输出:
            //     IME 候选窗保持独立无边框、透明、不可聚焦语义，绝对定位与锚点追随由内部
            //     ConstrainedPosition 承担
            // 验收标准:
            //     点击外部不会关闭 IME Dialog，宿主隐藏语义由 host hide callback 单点执行
            // 是否兼容 Android 原逻辑:
            //     是；Android 虽不消费该 DialogProperties，但本平台保留候选窗稳定行为
            dismissWithPointerMovedAwayOnHover = false,
            dismissWithPointerMovedAwayOnUnhover = true,
            focusable = false,
            securePolicy = SecureFlagPolicy.SecureOff,
            usePlatformDefaultWidth = false,
            windowTransparent = true,
        )
    }
    // Forces the overlay flag off whenever there is no preview; for example showCandidateOverlay =
    // true with previewText = "  " yields false, and every section and host below reads this copy
    // rather than state.
    val localState = state.copy(
        showCandidateOverlay = state.showCandidateOverlay && state.previewText.isNotBlank(),
    )
    SalatTheme {
        // Coroutines launched from this scope by the update helpers are cancelled when the shell
        // leaves composition, and the remembered update holders below reset at that point too.
        val updateScope = rememberCoroutineScope()
        val updateBusy = remember { mutableStateOf(false) }
        // In this file the release is passed only to installSelectedUpdate and handleUpdateAction;
        // the startup checker does not receive it, so the optional dialog needs a release stored
        // through one of those two paths.
        val updateRelease = remember { mutableStateOf<WindowsUpdateRelease?>(null) }
        val updateRequired = remember { mutableStateOf(false) }
        val showUpdatePrompt = remember { mutableStateOf(false) }
        val updateStatus = remember { mutableStateOf<String?>(null) }
        // Progress is passed only to installSelectedUpdate and shown by the two dialogs; neither
        // the startup checker nor handleUpdateAction receives it.
        val updateProgressPercent = remember { mutableStateOf<Int?>(null) }
        val updateFailureMessage = remember { mutableStateOf<String?>(null) }
        // The startup check runs only in the plain shell, not in the IME-hosted instance, so an
        // IME presentation never starts its own check.
        if (imePresentation == null) {
            WindowsStartupUpdateChecker(
                coordinator = updateCoordinator,
                updateBusy = updateBusy,
                updateRequired = updateRequired,
                showUpdatePrompt = showUpdatePrompt,
                updateStatus = updateStatus,
                updateFailureMessage = updateFailureMessage,
            )
        }
        // The required dialog takes precedence over the optional one, and its onClose is
        // onRequestExit, so closing it exits instead of returning to the shell.
        if (readUpdateRequired(updateRequired)) {
            WindowsRequiredUpdateDialog(
                updateBusy = readUpdateBusy(updateBusy),
                updateStatus = readUpdateStatus(updateStatus),
                updateProgressPercent = readUpdateProgressPercent(updateProgressPercent),
                updateFailureMessage = readUpdateFailureMessage(updateFailureMessage),
                onUpdate = {
                    installSelectedUpdate(
                        updateCoordinator = updateCoordinator,
                        scope = updateScope,
                        updateBusy = updateBusy,
                        updateRelease = updateRelease,
                        updateFailureMessage = updateFailureMessage,
                        updateStatus = updateStatus,
                        updateProgressPercent = updateProgressPercent,
                        onRequestExit = onRequestExit,
                        showUpdatePrompt = showUpdatePrompt,
                    )
                },
                onClose = onRequestExit,
            )
        } else if (readShowUpdatePrompt(showUpdatePrompt) && readUpdateRelease(updateRelease) != null) {
            // Shown only when the prompt flag is set and a release is held; onLater clears the
            // flag but leaves the release stored, so setting the flag again brings the same
            // release back.
            WindowsOptionalUpdateDialog(
                release = readUpdateRelease(updateRelease),
                updateBusy = readUpdateBusy(updateBusy),
                updateStatus = readUpdateStatus(updateStatus),
                updateProgressPercent = readUpdateProgressPercent(updateProgressPercent),
                updateFailureMessage = readUpdateFailureMessage(updateFailureMessage),
                onUpdate = {
                    installSelectedUpdate(
                        updateCoordinator = updateCoordinator,
                        scope = updateScope,
                        updateBusy = updateBusy,
                        updateRelease = updateRelease,
                        updateFailureMessage = updateFailureMessage,
                        updateStatus = updateStatus,
                        updateProgressPercent = updateProgressPercent,
                        onRequestExit = onRequestExit,
                        showUpdatePrompt = showUpdatePrompt,
                    )
                },
                onLater = { writeShowUpdatePrompt(showUpdatePrompt, false) },
            )
        }
        // Kept as a lambda so the same tree can be wrapped by the emoji overlay and then mounted
        // by whichever host is chosen at the end.
        val shellContent: @Composable () -> Unit = {
            LaunchedEffect(localState.imeWindowVisible, imePresentation) {
                // The effect also runs on first composition, so with imeWindowVisible = false and
                // no imePresentation an initialExpandedHotkeyAction is cleared immediately; in the
                // plain shell, hiding the window later collapses both editors so reopening starts
                // closed.
                if (!localState.imeWindowVisible && imePresentation == null) {
                    expandedHotkeyAction.value = null
                    expandedEntryShortcut.value = null
                }
            }
            Box(
                modifier = modifier
                    .fillMaxSize()
                    .background(WindowsDesktopCanvas),
            ) {
                // listState comes from the caller, so scroll position can outlive this composable;
                // the safe-drawing insets are applied before the 4.dp side padding.
                LazyColumn(
                    state = listState,
                    modifier = Modifier
                        .fillMaxSize()
                        .windowInsetsPadding(WindowInsets.safeDrawing)
                        .padding(horizontal = 4.dp),
                    contentPadding = PaddingValues(top = 6.dp, bottom = 98.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    item {
                    }
                    item {
                        // These toggles compare before writing: tapping the open action stores
                        // null and collapses it, tapping another one replaces it, and then
                        // onToggleExclusive is called on the other holder with a lambda returning
                        // null.
                        VirtualKeyboardShowcaseSection(
                            onOpenSettings = onOpenSettings,
                            hotkeySettings = localState.hotkeySettings,
                            switcherBindings = localState.switcherBindings,
                            hotkeyErrorKeys = localState.hotkeyErrorKeys,
                            updateStatus = readUpdateStatus(updateStatus),
                            onCheckUpdate = {
                                handleUpdateAction(
                                    updateCoordinator = updateCoordinator,
                                    scope = updateScope,
                                    updateBusy = updateBusy,
                                    updateRelease = updateRelease,
                                    showUpdatePrompt = showUpdatePrompt,
                                    updateStatus = updateStatus,
                                    updateFailureMessage = updateFailureMessage,
                                    updateRequired = updateRequired,
                                )
                            },
                            onHotkeyActionToggle = { action ->
                                expandedHotkeyAction.value =
                                    if (expandedHotkeyAction.value == action) null else action
                                onToggleExclusive(expandedEntryShortcut) { null }
                            },
                            onEntryShortcutToggle = { binding ->
                                expandedEntryShortcut.value =
                                    if (expandedEntryShortcut.value == binding) null else binding
                                onToggleExclusive(expandedHotkeyAction) { null }
                            },
                        )
                    }
                    item {
                        // Receives the whole narrowed snapshot, so it shows overlay as off
                        // whenever previewText is blank.
                        WindowsRuntimeSnapshotSection(
                            state = localState,
                        )
                    }
                    item {
                        // Unlike the showcase, these toggles store the value they receive as is,
                        // so collapsing from this section depends on it passing null; resetting
                        // all hotkeys collapses both editors, while resetting entry defaults
                        // collapses only the entry shortcut.
                        WindowsHotkeySection(
                            hotkeySettings = localState.hotkeySettings,
                            switcherBindings = localState.switcherBindings,
                            hotkeyErrorKeys = localState.hotkeyErrorKeys,
                            expandedAction = expandedHotkeyAction.value,
                            expandedEntryShortcut = expandedEntryShortcut.value,
                            onHotkeyActionToggle = {
                                expandedHotkeyAction.value = it
                                onToggleExclusive(expandedEntryShortcut) { null }
                            },
                            onEntryShortcutToggle = {
                                expandedEntryShortcut.value = it
                                onToggleExclusive(expandedHotkeyAction) { null }
                            },
                            onHotkeyChanged = onHotkeyChanged,
                            onEntryHotkeyChanged = onEntryHotkeyChanged,
                            onResetDefaults = {
                                expandedHotkeyAction.value = null
                                expandedEntryShortcut.value = null
                                onResetDefaults()
                            },
                            onResetEntryDefaults = {
                                expandedEntryShortcut.value = null
                                onResetEntryDefaults()
                            },
                            onHotkeyClear = {
                                if (expandedHotkeyAction.value == it) {
                                    // Collapses only when the cleared action is the one currently
                                    // open; clearing another action leaves the open editor as it
                                    // is.
                                    expandedHotkeyAction.value = null
                                }
                                onClearHotkey(it)
                            },
                            onEntryClear = {
                                if (expandedEntryShortcut.value == it) {
                                    // Same rule for entry shortcuts: the editor closes only when
                                    // the cleared binding is the expanded one, then the clear is
                                    // forwarded.
                                    expandedEntryShortcut.value = null
                                }
                                onClearEntryHotkey(it)
                            },
                        )
                    }
                    item {
                        // Commits go straight to the caller; this section only reads the snapshot
                        // to decide what it shows.
                        WindowsActionSection(
                            state = localState,
                            onCommitSelected = onCommitSelected,
                            onCommitRaw = onCommitRaw,
                        )
                    }
                    item {
                        // Candidates come from localState unchanged; picking one is forwarded
                        // through onCommitCandidate, the same callback the emoji overlay and IME
                        // host receive.
                        WindowsCandidateSection(
                            candidates = localState.candidates,
                            onCommitCandidate = onCommitCandidate,
                        )
                    }
                    item {
                        // onAddPhrase returns a Boolean that this shell does not read itself; the
                        // section gets it unchanged, along with the selected text it may add.
                        WindowsPhraseSection(
                            selectedText = localState.selectedText,
                            selectedPhrases = localState.selectedPhrases,
                            onAddPhrase = onAddPhrase,
                            onDeletePhrase = onDeletePhrase,
                        )
                    }
                }
                // Drawn after the LazyColumn inside the Box, so these buttons sit above the
                // scrolling list at the top-right corner.
                Column(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .windowInsetsPadding(WindowInsets.safeDrawing)
                        .padding(end = 132.dp, top = 10.dp, start = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The label reflects the current flag, and the click writes its negation, then
                    // collapses both editors so no editor stays open over the changed layout.
                    CandidateActionButton(
                        text = if (localState.emojiCandidatesEnabled) {
                            "关闭emoji候选栏"
                        } else {
                            "打开emoji候选栏"
                        },
                        onClick = {
                            writeUpdateEmojiCandidatesEnabled(
                                enabled = !localState.emojiCandidatesEnabled,
                            )
                            expandedHotkeyAction.value = null
                            expandedEntryShortcut.value = null
                        },
                    )
                    // Reads the narrowed flag: with a blank preview the label is "显示候选栏" and the
                    // click writes true even if the caller's own flag was already true.
                    CandidateActionButton(
                        text = if (localState.showCandidateOverlay) {
                            "隐藏候选栏"
                        } else {
                            "显示候选栏"
                        },
                        onClick = {
                            setUpdateShowCandidateOverlayPreference(
                                value = !localState.showCandidateOverlay,
                            )
                            expandedHotkeyAction.value = null
                            expandedEntryShortcut.value = null
                        },
                    )
                    // Forwards to onOpenSettings without touching the expanded editors, unlike the
                    // two toggle buttons above.
                    CandidateActionButton(
                        text = "设置",
                        onClick = {
                            onOpenSettings()
                        },
                        modifier = Modifier.semantics {
                            // The description gives the text-only button a spoken label, and the
                            // tag lets UI tests find this button.
                            contentDescription = "打开设置"
                            testTag = "windows-ime-settings-button"
                        },
                    )
                }
            }
        }
        // Built once per composition from localState, then mounted by exactly one of the three
        // branches below.
        val overlayContent = wrapWithEmojiCandidateOverlay(
            state = localState,
            onCommitCandidate = onCommitCandidate,
            content = shellContent,
        )
        if (imePresentation != null) {
            // In IME mode the shell content becomes this host's trailing lambda, and the host gets
            // its own candidate bar toggle that writes the negation of the narrowed overlay flag.
            WindowsImeHostPresentation(
                presentation = imePresentation,
                shellWindowProperties = shellWindowProperties,
                shellState = localState,
                onCommitCandidate = onCommitCandidate,
                onAddPhrase = onAddPhrase,
                onDeletePhrase = onDeletePhrase,
                onOpenSettings = onOpenSettings,
                onCandidateBarVisibilityToggle = {
                    writeUpdateShowCandidateOverlayPreference(
                        value = !localState.showCandidateOverlay,
                    )
                },
            ) {
                overlayContent()
            }
        } else if (localState.imeWindowVisible) {
            // onDismissRequest is empty and the properties disable back and outside dismissal, so
            // this window closes only when imeWindowVisible turns false.
            Dialog(
                onDismissRequest = {},
                properties = shellWindowProperties,
            ) {
                overlayContent()
            }
        } else {
            // When no IME presentation is given and the window flag is false, the content is
            // composed inline in the caller's layout.
            overlayContent()
        }
    }
}
