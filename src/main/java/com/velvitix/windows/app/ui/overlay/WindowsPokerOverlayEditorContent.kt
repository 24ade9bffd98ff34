/*
 * Hosts an overlay preferences editor that keeps a sanitized draft apart from the saved
 * preferences and hands the draft back only on commit. The palette edits the draft, can reset it
 * to the copy taken when the composable first ran or to sanitized defaults, and can open an
 * alignment panel that loads a capture-window preview.
 */
package com.velvitix.windows.app.ui.overlay

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.velvitix.windows.app.runtime.WindowsCaptureWindowOption
import com.velvitix.windows.app.ui.settings.WindowsPokerOverlayPreferences

@Composable
internal fun WindowsPokerOverlayEditorContent(
    preferences: WindowsPokerOverlayPreferences,
    loadCapturePreview: suspend () -> WindowsCaptureWindowOption?,
    onPreferencesChange: (WindowsPokerOverlayPreferences) -> Unit,
) {
    var editing by remember { mutableStateOf(false) }
    var captureAlignmentExpanded by remember { mutableStateOf(false) }
    // Keyless remember computes the draft and the snapshot once, so a later preferences argument
    // does not reset them.
    var draftPreferences by remember { mutableStateOf(preferences.sanitize()) }
    var editSnapshot by remember { mutableStateOf(preferences.sanitize()) }
    // Sanitized once and reused on every reset to defaults.
    val screenDefaultPreferences = remember { WindowsPokerOverlayPreferences().sanitize() }
    // Stays null until the alignment panel opens and the load finishes, and may stay null if the
    // load returns null.
    val capturePreview = remember { mutableStateOf<WindowsCaptureWindowOption?>(null) }
    // Fetched each time the alignment panel opens, since only that panel shows the game frame.
    LaunchedEffect(captureAlignmentExpanded) {
        // Closing the panel mid-load restarts this effect, which cancels the load before its
        // result is stored.
        if (captureAlignmentExpanded) capturePreview.value = loadCapturePreview()
    }
    // While editing, the overlay shows the draft; otherwise the saved preferences.
    val effectivePreferences = if (editing) draftPreferences else preferences
    // The theme follows the draft, so a theme change shows before it is committed.
    WindowsPokerOverlayColorTheme(draftPreferences.usesLightTheme) {
        Box(
        contentAlignment = Alignment.TopStart,
            modifier = Modifier
                .fillMaxSize()
                .background(LocalWindowsPokerOverlayColors.current.surface),
    ) {
        // Each draft edit is sanitized, and commit sanitizes again before handing the draft back
        // and leaving edit mode.
        OverlayEditorPalette(
            capturePreview = capturePreview.value,
            captureAlignmentExpanded = captureAlignmentExpanded,
            onCaptureAlignmentExpandedChange = { captureAlignmentExpanded = it },
            preferences = draftPreferences,
            effectivePreferences = effectivePreferences,
            onDraftChange = { next -> draftPreferences = next.sanitize() },
            onResetToSnapshot = { draftPreferences = editSnapshot },
            onResetToDefaults = { draftPreferences = screenDefaultPreferences },
            onCommit = {
                onPreferencesChange(draftPreferences.sanitize())
                editing = false
            },
        )
        }
    }
}
