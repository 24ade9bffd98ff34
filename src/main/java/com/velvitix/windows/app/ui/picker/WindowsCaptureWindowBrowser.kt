/*
 * Shows a separate always-on-top desktop window in which the user picks one capturable window from
 * a grid of thumbnail cards. The browser keeps two pieces of local state: a search query and a
 * keyboard cursor. The query filters the incoming list by display name, and the cursor is an index
 * into that filtered list. Clicks, Enter, Escape, F5 and the buttons only call the onSelect,
 * onDismiss and onRefresh callbacks. The caller owns the window list, the selection, the loading
 * flag and the error text, and decides when the browser goes away. Each card decodes its PNG
 * thumbnail once per byte array and shows an icon when decoding fails.
 */
package com.velvitix.windows.app.ui.picker

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.DesktopWindows
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState

import com.velvitix.windows.app.ui.state.WindowsCaptureWindowUiState
import com.velvitix.windows.app.ui.theme.WindowsPokerColors
import com.velvitix.windows.app.ui.theme.WindowsPokerTheme

import java.io.ByteArrayInputStream

import javax.imageio.ImageIO

@Composable
fun WindowsCaptureWindowBrowser(
    windows: List<WindowsCaptureWindowUiState>,
    selectedWindowId: String?,
    loading: Boolean,
    errorMessage: String?,
    onSelect: (String) -> Unit,
    onRefresh: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The query survives recompositions but starts empty again each time the browser enters
    // composition.
    var searchQuery by remember { mutableStateOf("") }
    // A value of -1 means no card has the keyboard cursor. Any other value indexes
    // filteredWindows, not windows, and can briefly be out of range until the effect below resets
    // it, so every read goes through getOrNull.
    var keyboardIndex by remember { mutableStateOf(-1) }
    val focusRequester = remember { FocusRequester() }
    // Recomputed only when the list or the query changes. Trimming means a blank query shows
    // everything, and matching is a case-insensitive substring test, so " poker " becomes "poker"
    // and matches "My Poker Table".
    val filteredWindows = remember(windows, searchQuery) {
        val query = searchQuery.trim()
        if (query.isEmpty()) {
            windows
        } else {
            windows.filter { window -> window.displayName.contains(query, ignoreCase = true) }
        }
    }
    val windowState = rememberWindowState(
        position = WindowPosition(Alignment.Center),
        width = 960.dp,
        height = 680.dp,
    )
    // Closing the title bar only calls onDismiss; the window stays on screen until the caller
    // stops composing this browser.
    Window(
        onCloseRequest = onDismiss,
        state = windowState,
        title = "选择游戏窗口",
        resizable = true,
        alwaysOnTop = true,
    ) {
        // Keyed on the window object, so it runs once after the window is created. It raises the
        // window and gives it AWT focus first, then moves Compose focus onto the root Box, so
        // arrow keys work without a click.
        LaunchedEffect(window) {
            window.requestFocus()
            window.toFront()
            window.requestFocusInWindow()
            focusRequester.requestFocus()
        }
        // Re-aligns the cursor with the selected window whenever the filter or the selection
        // changes. indexOfFirst yields -1 when nothing is selected or the selection is filtered
        // out, which clears the cursor highlight.
        LaunchedEffect(filteredWindows, selectedWindowId) {
            keyboardIndex = filteredWindows.indexOfFirst { window -> window.id == selectedWindowId }
        }
        WindowsPokerTheme {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(WindowsPokerColors.dark1)
                    .focusRequester(focusRequester)
                    .focusable()
                    .onKeyEvent { event ->
                        if (event.type != KeyEventType.KeyDown) {
                            false
                        } else {
                            when (event.key) {
                                Key.Escape -> {
                                    onDismiss()
                                    true
                                }

                                Key.DirectionRight, Key.DirectionDown -> {
                                    if (filteredWindows.isNotEmpty()) {
                                        // Moves forward with wrap-around. From -1 the cursor lands
                                        // on 0; with 5 cards, index 4 becomes 5 % 5 = 0. The key
                                        // is consumed even when the list is empty.
                                        keyboardIndex = ((keyboardIndex + 1).coerceAtLeast(0)) % filteredWindows.size
                                    }
                                    true
                                }

                                Key.DirectionLeft, Key.DirectionUp -> {
                                    if (filteredWindows.isNotEmpty()) {
                                        // Moves backward with wrap-around. -1 is first treated as
                                        // 0, so with 5 cards (0 - 1 + 5) % 5 = 4 and the cursor
                                        // jumps to the last card. Adding the size keeps the result
                                        // non-negative, because Kotlin's % takes the sign of the
                                        // left operand.
                                        keyboardIndex = ((keyboardIndex.coerceAtLeast(0) - 1 + filteredWindows.size) % filteredWindows.size)
                                    }
                                    true
                                }

                                Key.F5 -> {
                                    onRefresh()
                                    true
                                }

                                Key.Enter -> {
                                    // With no cursor, Enter picks the first filtered window. With
                                    // an empty list getOrNull returns null, so nothing is
                                    // selected, but the key is still consumed.
                                    filteredWindows.getOrNull(keyboardIndex.takeIf { it >= 0 } ?: 0)
                                        ?.let { window -> onSelect(window.id) }
                                    true
                                }

                                else -> false
                            }
                        }
                    }
                    .padding(20.dp),
            ) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = "选择你想要分析的游戏窗口",
                            color = WindowsPokerColors.dark10,
                            fontSize = 28.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Spacer(Modifier.width(16.dp))
                        TextField(
                            value = searchQuery,
                            onValueChange = { searchQuery = it },
                            placeholder = { Text("搜索标题") },
                            singleLine = true,
                            modifier = Modifier
                                .weight(1f)
                                .onKeyEvent { event ->
                                    event.key == Key.Escape && event.type == KeyEventType.KeyDown && run {
                                        onDismiss(); true
                                    }
                                },
                            trailingIcon = {
                                if (searchQuery.isNotBlank()) {
                                    // Appears only for non-blank text. Clearing restores the full
                                    // list, and the effect at 108 then recomputes the cursor.
                                    TextButton(onClick = { searchQuery = "" }) { Text("清空") }
                                }
                            },
                        )
                        Spacer(Modifier.width(16.dp))
                        // The button is disabled while loading, while the F5 key at 142 calls
                        // onRefresh regardless of loading.
                        Button(onClick = onRefresh, enabled = !loading) { Text("刷新列表 (F5)") }
                        Spacer(Modifier.width(10.dp))
                        TextButton(onClick = onDismiss) { Text("取消") }
                    }
                    Text(
                        text = "方向键选择窗口，Enter 激活，F5 刷新列表",
                        color = WindowsPokerColors.dark5,
                        fontSize = 13.sp,
                    )
                    // The error line is independent of the content below, so it can sit above the
                    // loading placeholder or above the grid.
                    errorMessage?.let { message ->
                        Text(text = message, color = WindowsPokerColors.primary6)
                    }
                    when {
                        // Loading takes precedence, so any existing cards are hidden during a
                        // refresh.
                        loading -> WindowsCapturePlaceholder(
                            title = "正在获取窗口列表",
                            subtitle = "正在从 Windows 系统枚举可捕获窗口。",
                        )

                        // The wording tells an empty source list apart from a search that matched
                        // nothing.
                        filteredWindows.isEmpty() -> WindowsCapturePlaceholder(
                            title = if (windows.isEmpty()) "没有可捕获窗口" else "没有匹配窗口",
                            subtitle = if (windows.isEmpty()) {
                                "请确认目标窗口仍在屏幕上，然后点击刷新列表。"
                            } else {
                                "输入其它关键词，或点击清空搜索后继续选择。"
                            },
                        )

                        else -> BoxWithConstraints(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f),
                        ) {
                            // Adaptive fits as many columns as the minimum cell width allows. At
                            // 700 dp wide, with 180 dp cells and 14 dp spacing, (700 + 14) / (180
                            // + 14) ≈ 3.7, giving 3 columns.
                            LazyVerticalGrid(
                                columns = GridCells.Adaptive(minSize = if (maxWidth < 720.dp) 180.dp else 220.dp),
                                modifier = Modifier.fillMaxSize(),
                                contentPadding = PaddingValues(bottom = 12.dp),
                                horizontalArrangement = Arrangement.spacedBy(14.dp),
                                verticalArrangement = Arrangement.spacedBy(14.dp),
                            ) {
                                // Keying by id lets each card keep its remembered thumbnail when
                                // filtering shifts positions. Ids must be unique, because a lazy
                                // grid rejects duplicate keys.
                                items(filteredWindows, key = { it.id }) { window ->
                                    CaptureWindowCard(
                                        window = window,
                                        selected = window.id == selectedWindowId,
                                        focused = window.id == filteredWindows.getOrNull(keyboardIndex)?.id,
                                        onClick = { onSelect(window.id) },
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one window entry. Selection comes from the caller and focus comes from the keyboard
 * cursor, and a card can show both at once.
 */
@Composable
private fun CaptureWindowCard(
    window: WindowsCaptureWindowUiState,
    selected: Boolean,
    focused: Boolean,
    onClick: () -> Unit,
) {
    // The remember key is the array reference, because ByteArray equality is identity. A new array
    // with the same bytes is decoded again, while an array changed in place is not.
    val thumbnail = remember(window.thumbnailPng) {
        decodeThumbnail(window.thumbnailPng)
    }
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(8.dp),
        color = if (focused) WindowsPokerColors.dark2 else WindowsPokerColors.dark1,
        border = androidx.compose.foundation.BorderStroke(
            width = if (selected || focused) 2.dp else 1.dp,
            color = when {
                // Selection is checked first, so a card that is both selected and focused gets the
                // selection colour.
                selected -> WindowsPokerColors.primary6
                focused -> WindowsPokerColors.primary8
                else -> WindowsPokerColors.dark3
            },
        ),
    ) {
        Column {
            // The preview area is fixed at 16:9, and Crop fills it. Thumbnails of other shapes are
            // therefore trimmed at the edges rather than letterboxed.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f),
                contentAlignment = Alignment.Center,
            ) {
                if (thumbnail != null) {
                    Image(
                        bitmap = thumbnail,
                        contentDescription = window.displayName,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Icon(
                        imageVector = Icons.Outlined.DesktopWindows,
                        contentDescription = null,
                        modifier = Modifier.size(42.dp),
                        tint = WindowsPokerColors.dark5,
                    )
                }
                // The check mark is drawn over the top-right corner of either the thumbnail or the
                // fallback icon.
                if (selected) {
                    Icon(
                        imageVector = Icons.Outlined.CheckCircle,
                        contentDescription = null,
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(8.dp),
                        tint = WindowsPokerColors.primary6,
                    )
                }
            }
            // The fixed 72 dp height keeps every card the same height regardless of its text, with
            // each line cut to one line with an ellipsis.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(72.dp)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
            ) {
                // The card shows title, while the search at 87 matches displayName, so a match may
                // not be visible in this text.
                Text(
                    text = window.title,
                    color = WindowsPokerColors.dark10,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(3.dp))
                // A missing process name still renders an empty line, which keeps the layout
                // stable.
                Text(
                    text = window.processName.orEmpty(),
                    color = WindowsPokerColors.dark5,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

// Returns null when there are no bytes or they cannot be decoded as an image.
private fun decodeThumbnail(bytes: ByteArray?): ImageBitmap? {
    if (bytes == null) {
        return null
    }
    // runCatching turns decoding exceptions into null. ImageIO.read also returns null when no
    // installed reader recognises the bytes, which the safe call passes through.
    return runCatching {
        ImageIO.read(ByteArrayInputStream(bytes))?.toComposeImageBitmap()
    }.getOrNull()
}
