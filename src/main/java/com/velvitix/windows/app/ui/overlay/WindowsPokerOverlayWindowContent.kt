/*
 * Builds the Compose content of the overlay window as an object that can be passed wherever a
 * composable lambda is expected. It reads shared MutableState holders (expanded, editing, pinned,
 * positionLocked and two preference states), and the child overlays write back to them through the
 * callbacks wired here. Changing those states recomposes this content. It shows one of three
 * overlays: collapsed, expanded with game data, or expanded status. A shared AtomicBoolean makes
 * the first-draw log entry happen once.
 */
package com.velvitix.windows.app.ui.overlay

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.window.FrameWindowScope
import com.velvitix.windows.app.diagnostics.WindowsAppLog
import com.velvitix.windows.app.ui.settings.WindowsPokerOverlayPreferences
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.SwingUtilities
import kotlin.math.roundToInt

/**
 * Two presentations are held: presentation drives the phase, reset flag, status and collapsed
 * views, while activePresentation decides whether game data exists and feeds the expanded game
 * view.
 */
internal class WindowsPokerOverlayWindowContent(
    private val firstComposeDrawReported: AtomicBoolean,
    private val presentation: WindowsPokerOverlayPresentation,
    private val activePresentation: WindowsPokerOverlayPresentation,
    private val windowScope: FrameWindowScope,
    private val editSnapshot: MutableState<WindowsPokerOverlayPreferences>,
    private val draftPreferences: MutableState<WindowsPokerOverlayPreferences>,
    private val editing: MutableState<Boolean>,
    private val onReset: () -> Unit,
    private val editorPreviewPresentation: WindowsPokerOverlayPresentation?,
    private val expanded: MutableState<Boolean>,
    private val pinned: MutableState<Boolean>,
    private val positionLocked: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        // The palette comes from a composition local, so a colors provider must be set above this
        // content; here it only sets the background.
        val palette = LocalWindowsPokerOverlayColors.current
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(palette.surface)
                .drawWithContent {
                    // Children are painted before the one-time check, so the logging never changes
                    // what is drawn.
                    drawContent()
                    // Only the first caller to flip the shared flag from false to true logs, so
                    // redraws and recompositions, including those of other holders of the same
                    // flag, add no entries.
                    if (firstComposeDrawReported.compareAndSet(false, true)) {
                        // The size is read here because the draw scope knows the measured pixel
                        // size; for example, 320.6 by 180.4 is logged as 321 and 180.
                        val firstDrawDetails = mapOf(
                            "phase" to presentation.phase.name,
                            "content_width_px" to size.width.roundToInt(),
                            "content_height_px" to size.height.roundToInt(),
                            "transparent" to false,
                        )
                        // The log call is queued on the Swing event thread instead of running
                        // inside the draw pass.
                        SwingUtilities.invokeLater {
                            WindowsAppLog.info(
                                "windows_overlay_compose_first_draw",
                                "ui",
                                firstDrawDetails,
                            )
                        }
                    }
                },
            contentAlignment = Alignment.TopStart,
        ) {
            if (expanded.value) {
                // When game data is present, the game view takes priority over the status view
                // while expanded.
                if (activePresentation.showsGameData) {
                    ExpandedGameOverlay(
                        windowScope = windowScope,
                        presentation = activePresentation,
                        canReset = presentation.canReset,
                        pinned = pinned.value,
                        positionLocked = positionLocked.value,
                        editing = editing.value,
                        editPreferences = draftPreferences.value,
                        onPinnedChange = { pinned.value = it },
                        onPositionLockedChange = { positionLocked.value = it },
                        onEditingChange = { enabled ->
                            if (enabled) {
                                // The current draft is copied into the snapshot only when editing
                                // turns on; turning it off or applying leaves the snapshot as it
                                // is.
                                editSnapshot.value = draftPreferences.value
                            }
                            editing.value = enabled
                        },
                        onEditPreferencesChange = { draftPreferences.value = it.sanitize() },
                        onApplyEdit = {
                            editing.value = false
                            expanded.value = false
                        },
                        onReset = onReset,
                    )
                } else {
                    // The theme flag is read from the draft, and the toggle below updates only the
                    // draft's lightTheme via copy.
                    val useLightTheme = draftPreferences.value.usesLightTheme
                    StatusOverlay(
                        windowScope = windowScope,
                        presentation = presentation,
                        pinned = pinned.value,
                        positionLocked = positionLocked.value,
                        useLightTheme = useLightTheme,
                        onPinnedChange = { pinned.value = it },
                        onPositionLockedChange = { positionLocked.value = it },
                        onUseLightThemeChange = { draftPreferences.value = draftPreferences.value.copy(lightTheme = it) },
                        onEditPosition = if (
                            presentation.phase == WindowsPokerOverlayPhase.WAITING_FOR_GAME &&
                            editorPreviewPresentation != null
                        ) {
                            {
                                // This takes the same pre-edit snapshot as the game view's editing
                                // toggle before it switches editing on.
                                editSnapshot.value = draftPreferences.value
                                editing.value = true
                            }
                        } else {
                            // With null, the status view gets no edit-position action, which
                            // happens unless the phase is WAITING_FOR_GAME and a preview
                            // presentation exists.
                            null
                        },
                        onCollapse = { expanded.value = false },
                    )
                }
            } else {
                // The collapsed view gets only the lock state and an expand callback, so pinning
                // and editing are unavailable until it is expanded.
                CollapsedOverlay(
                    windowScope = windowScope,
                    presentation = presentation,
                    positionLocked = positionLocked.value,
                    onExpand = { expanded.value = true },
                )
            }
        }
    }
}
