/*
 * Wraps the overlay window content in the app theme and the overlay color theme, both chosen by
 * the draft preferences' light-theme flag. It forwards the state it holds unchanged to
 * WindowsPokerOverlayWindowContent.
 */
package com.velvitix.windows.app.ui.overlay

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope
import com.velvitix.windows.app.ui.settings.WindowsPokerOverlayPreferences
import com.velvitix.windows.app.ui.theme.WindowsPokerTheme
import java.util.concurrent.atomic.AtomicBoolean

/**
 * It holds MutableState handles rather than plain values, so the content and its caller read and
 * write the same editing, expanded, pinned and position-lock state.
 */
internal class WindowsPokerOverlayThemedContent(
    private val draftPreferences: MutableState<WindowsPokerOverlayPreferences>,
    private val firstComposeDrawReported: AtomicBoolean,
    private val presentation: WindowsPokerOverlayPresentation,
    private val activePresentation: WindowsPokerOverlayPresentation,
    private val window: FrameWindowScope,
    private val editSnapshot: MutableState<WindowsPokerOverlayPreferences>,
    private val editing: MutableState<Boolean>,
    private val onReset: () -> Unit,
    private val editorPreviewPresentation: WindowsPokerOverlayPresentation,
    private val expanded: MutableState<Boolean>,
    private val pinned: MutableState<Boolean>,
    private val positionLocked: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        // Reading draftPreferences.value during composition subscribes to it, so a change to the
        // light-theme flag recomposes with the new theme. darkTheme is the inverse of
        // usesLightTheme, so the two wrappers agree.
        WindowsPokerTheme(darkTheme = !draftPreferences.value.usesLightTheme) {
            WindowsPokerOverlayColorTheme(lightTheme = draftPreferences.value.usesLightTheme) {
                // A new content object is built on each recomposition and invoked at once, and
                // state persists because each instance gets the same state objects.
                WindowsPokerOverlayWindowContent(
                    firstComposeDrawReported = firstComposeDrawReported,
                    presentation = presentation,
                    activePresentation = activePresentation,
                    windowScope = window,
                    editSnapshot = editSnapshot,
                    draftPreferences = draftPreferences,
                    editing = editing,
                    onReset = onReset,
                    editorPreviewPresentation = editorPreviewPresentation,
                    expanded = expanded,
                    pinned = pinned,
                    positionLocked = positionLocked,
                ).invoke()
            }
        }
    }
}
