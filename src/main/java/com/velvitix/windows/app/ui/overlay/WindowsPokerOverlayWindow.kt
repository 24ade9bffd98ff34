/*
 * Hosts the overlay window and, while editing, a second editor window placed beside it. Both read
 * one shared draft of the preferences, keyed to profileKey. The overlay content edits the draft
 * directly, the editor replaces it on commit, and closing the editor rolls it back to
 * editSnapshot. A debounced effect sends the draft out only while not editing.
 */
package com.velvitix.windows.app.ui.overlay

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import com.velvitix.windows.app.runtime.WindowsCaptureWindowOption
import com.velvitix.windows.app.ui.settings.WindowsPokerOverlayPreferences
import com.velvitix.windows.app.ui.settings.defaultPokerOverlayPreferences
import com.velvitix.windows.app.ui.state.WindowsUiText
import com.velvitix.windows.app.ui.theme.WindowsPokerTheme
import java.awt.Toolkit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay

/**
 * The borderless overlay shown while recording, and beside it the layout editor while one is
 * open. Edits made on the overlay itself (theme, applied layout) reach onPreferencesChange once
 * they have settled for 350 ms.
 */
@Composable
fun WindowsPokerOverlayWindow(
    presentation: WindowsPokerOverlayPresentation,
    previewPresentation: WindowsPokerOverlayPresentation,
    profileKey: String,
    preferences: WindowsPokerOverlayPreferences,
    isDefaultProfile: Boolean,
    onPreferencesChange: (WindowsPokerOverlayPreferences) -> Unit,
    selectedCaptureWindowId: String?,
    loadCapturePreview: suspend () -> WindowsCaptureWindowOption?,
    onClose: () -> Unit,
    onReset: () -> Unit = {},
) {
    // A profile with nothing saved starts from the defaults for this screen's size.
    val savedPreferences = if (isDefaultProfile) {
        // Read on every recomposition while isDefaultProfile holds, so savedPreferences follows
        // the toolkit's current screen size.
        val screen = Toolkit.getDefaultToolkit().screenSize
        defaultPokerOverlayPreferences(screen.width, screen.height)
    } else {
        preferences.sanitize()
    }
    // Keyed on profileKey, so switching profile discards the draft and snapshot and restarts both
    // from that profile's savedPreferences. The view flags below have no key and carry over.
    val draftPreferences = remember(profileKey) { mutableStateOf(savedPreferences) }
    val editSnapshot = remember(profileKey) { mutableStateOf(savedPreferences) }
    val editing = remember { mutableStateOf(false) }
    val expanded = remember { mutableStateOf(true) }
    val pinned = remember { mutableStateOf(true) }
    val positionLocked = remember { mutableStateOf(false) }
    // Shared with the window content, where the first drawn frame flips it, so the first-draw log
    // is written once.
    val firstComposeDrawReported = remember { AtomicBoolean(false) }
    val overlayNativeWindow = remember { mutableStateOf<java.awt.Window?>(null) }

    // The effect restarts whenever the draft or editing changes, which cancels the pending delay.
    // A burst of theme toggles therefore sends only the last value, 350 ms after it settles.
    // Nothing is sent while editing, or when the draft equals savedPreferences.
    LaunchedEffect(draftPreferences.value, editing.value) {
        if (!editing.value && draftPreferences.value != savedPreferences) {
            delay(350)
            onPreferencesChange(draftPreferences.value)
        }
    }

    // While editing from the waiting banner there is no game yet, so the layout preview stands in.
    val activePresentation = if (editing.value && !presentation.showsGameData) previewPresentation else presentation
    // Cases are checked in order, and collapsed wins. Next, game data uses the draft's own size,
    // so a 360 by 480 draft gives a 360 by 480 dp window. The waiting check reads presentation,
    // not activePresentation.
    val size = when {
        !expanded.value -> DpSize(WindowsPokerOverlayLayout.COLLAPSED_WIDTH_DP.dp, WindowsPokerOverlayLayout.COLLAPSED_HEIGHT_DP.dp)
        activePresentation.showsGameData -> DpSize(draftPreferences.value.widthDp.dp, draftPreferences.value.heightDp.dp)
        presentation.phase == WindowsPokerOverlayPhase.WAITING_FOR_GAME ->
            DpSize(WindowsPokerOverlayLayout.WAITING_STATUS_WIDTH_DP.dp, WindowsPokerOverlayLayout.WAITING_STATUS_HEIGHT_DP.dp)
        else -> DpSize(WindowsPokerOverlayLayout.STATUS_WIDTH_DP.dp, WindowsPokerOverlayLayout.STATUS_HEIGHT_DP.dp)
    }
    val overlayState = rememberWindowState(size = size)
    // rememberWindowState uses size only when the state is first created, so this effect pushes
    // each later size into the existing state.
    LaunchedEffect(size) { overlayState.size = size }

    Window(
        onCloseRequest = onClose,
        state = overlayState,
        title = "扑克记牌器",
        undecorated = true,
        resizable = false,
        alwaysOnTop = pinned.value,
    ) {
        LaunchedEffect(Unit) { placeOverlayWhenSized(this@Window, overlayState) }
        DisposableEffect(window) {
            overlayNativeWindow.value = window
            OverlayNativeWindowDisposer(this@Window, overlayNativeWindow)
        }
        WindowsPokerOverlayThemedContent(
            draftPreferences = draftPreferences,
            firstComposeDrawReported = firstComposeDrawReported,
            presentation = presentation,
            activePresentation = activePresentation,
            window = this,
            editSnapshot = editSnapshot,
            editing = editing,
            onReset = onReset,
            editorPreviewPresentation = previewPresentation,
            expanded = expanded,
            pinned = pinned,
            positionLocked = positionLocked,
        ).Content()
    }

    // The editor window is composed only while editing. Once editing turns off it leaves
    // composition, and editorState is created anew the next time.
    if (editing.value) {
        val editorState = rememberWindowState(size = DpSize(440.dp, 620.dp))
        LaunchedEffect(Unit) {
            // Every move or resize of the overlay emits a new pair, which is handed to the
            // collector along with the editor's state.
            snapshotFlow { overlayState.position to overlayState.size }.collect(EditorPositionCollector(editorState))
        }
        // Closing the editor window drops its changes and restores the layout from before editing.
        Window(
            onCloseRequest = {
                draftPreferences.value = editSnapshot.value
                editing.value = false
            },
            state = editorState,
            title = WindowsUiText.adjustWindow,
            resizable = false,
            alwaysOnTop = true,
        ) {
            LaunchedEffect(Unit) { keepEditorAdjacentToOverlay(this@Window, overlayNativeWindow) }
            // The editor's theme is the inverse of the draft's light flag, so it follows theme
            // changes made in the draft.
            WindowsPokerTheme(darkTheme = !draftPreferences.value.usesLightTheme) {
                // A newly selected game window gets a fresh editor, so its frame is fetched anew.
                key(selectedCaptureWindowId) {
                    // A commit stores the draft and ends editing. That restarts the debounced
                    // effect above, so onPreferencesChange receives the committed value 350 ms
                    // later if it differs from savedPreferences.
                    WindowsPokerOverlayEditorContent(draftPreferences.value, loadCapturePreview) { committed ->
                        draftPreferences.value = committed
                        editing.value = false
                    }
                }
            }
        }
    }
}
