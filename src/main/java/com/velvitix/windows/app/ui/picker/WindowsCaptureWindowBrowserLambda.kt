/*
 * Shows a picker for choosing a capture window. It has a header with refresh and close buttons, a
 * search field, a row with the result count and current selection, a grid of windows with an empty
 * or error message, a loading overlay and a keyboard hint. The search field only writes to the
 * caller's searchQuery state, and the grid shows whatever filteredWindows holds. The keyboardIndex
 * state is passed unchanged to every grid item.
 */
package com.velvitix.windows.app.ui.picker

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvitix.windows.app.ui.state.WindowsCaptureWindowUiState
import com.velvitix.windows.app.ui.state.WindowsUiText
import com.velvitix.windows.app.ui.theme.WindowsPokerColors

/**
 * keyboardIndex and searchQuery are state objects owned by the caller, so writes made here reach
 * the caller and trigger recomposition. The windows parameter is the full list, and
 * filteredWindows is what the grid renders.
 */
@Composable
internal fun WindowsCaptureWindowBrowserContent(
    keyboardIndex: MutableState<Int>,
    selectedWindowId: String?,
    onSelect: (String) -> Unit,
    errorMessage: String?,
    onRefresh: () -> Unit,
    loading: Boolean,
    onDismiss: () -> Unit,
    searchQuery: MutableState<String>,
    filteredWindows: List<WindowsCaptureWindowUiState>,
    windows: List<WindowsCaptureWindowUiState>,
) {
  Column(modifier = Modifier.fillMaxSize().padding(20.0.dp)) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Column(modifier = Modifier.weight(1.0f)) {
        Text(
          text = "选择游戏窗口",
          color = WindowsPokerColors.dark10,
          fontSize = 24.0.sp,
          fontWeight = FontWeight.Bold,
        )
        Text(text = "单击一个窗口即可完成选择", color = WindowsPokerColors.dark6, fontSize = 14.0.sp)
      }
      // Refresh is disabled while loading, so another refresh cannot be started during a load.
      // Close stays enabled at all times.
      IconButton(onClick = onRefresh, enabled = !loading) {
        Icon(imageVector = Icons.Filled.Refresh, contentDescription = null)
      }
      IconButton(onClick = onDismiss) {
        Icon(imageVector = Icons.Filled.Close, contentDescription = null)
      }
    }
    Spacer(modifier = Modifier.height(16.0.dp))
    OutlinedTextField(
      value = searchQuery.value,
      onValueChange = {
        searchQuery.value = it
      },
      modifier = Modifier.fillMaxWidth(),
      placeholder = { Text(text = "搜索窗口") },
      leadingIcon = { Icon(imageVector = Icons.Filled.Search, contentDescription = null) },
      singleLine = true,
    )
    Spacer(modifier = Modifier.height(10.0.dp))
    Row(
      modifier = Modifier.fillMaxWidth(),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Text(
        text = WindowsUiText.windowBrowserResultCount(filteredWindows.size),
        color = WindowsPokerColors.dark5,
        fontSize = 13.0.sp,
      )
      Spacer(modifier = Modifier.weight(1.0f))
      // The selected window is looked up in the full list, not the filtered one, so its label
      // stays visible even when the search hides it. Item ids are non-null strings, so a null
      // selectedWindowId matches nothing and no label appears.
      windows.firstOrNull({ it.id == selectedWindowId })?.let { selectedWindow ->
        Text(
          text = WindowsUiText.windowBrowserSelected(selectedWindow.displayName),
          color = WindowsPokerColors.primary6,
          fontSize = 13.0.sp,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
      }
    }
    Spacer(modifier = Modifier.height(10.0.dp))
    // The weight gives this box all height left over between the header rows and the hint line.
    Box(modifier = Modifier.weight(1.0f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
      // The message appears only when the list is empty and nothing is loading. When loading with
      // an empty list, the empty grid sits under the overlay. errorMessage is shown only in this
      // empty case and replaces the default text.
      if (filteredWindows.isEmpty() && !loading) {
        Text(
          text = errorMessage ?: "没有找到可选择的窗口",
          modifier = Modifier.align(Alignment.Center),
          color = WindowsPokerColors.dark6,
          fontSize = 16.0.sp,
        )
      } else {
        // Adaptive cells fit as many columns of at least 190dp as the width allows. For example,
        // 600dp of width gives (600+12)/(190+12) = 3 columns.
        LazyVerticalGrid(
          columns = GridCells.Adaptive(190.0.dp),
          verticalArrangement = Arrangement.spacedBy(12.0.dp),
          horizontalArrangement = Arrangement.spacedBy(12.0.dp),
          content = fun LazyGridScope.() {
            // Keying by id keeps each cell tied to its window when the filter changes. Ids must be
            // unique within filteredWindows, because the lazy grid rejects duplicate keys.
            itemsIndexed(filteredWindows, key = fun(_: Int, item: WindowsCaptureWindowUiState): String {
              return item.id
            }
            ) { index, item ->
              WindowsCaptureWindowItem(item = item, index = index, selectedWindowId = selectedWindowId, onSelect = onSelect, keyboardIndex = keyboardIndex)
            }
          },
        )
      }
      // Dimmed overlay with a spinner while the window list is loading
      if (loading) {
        // This box is declared after the grid, so it draws on top and dims the grid at 0.68 alpha.
        Box(modifier = Modifier.fillMaxSize().background(WindowsPokerColors.dark0.copy(alpha = 0.68f)), contentAlignment = Alignment.Center) {
          CircularProgressIndicator(color = WindowsPokerColors.primary6)
        }
      }
    }
    // The hint only describes the keys; this function handles no key events itself.
    Text(
      text = "↑ ↓ 移动选择 · Enter 确认 · Esc 关闭",
      modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 8.0.dp),
      color = WindowsPokerColors.dark5,
      fontSize = 12.0.sp,
    )
  }
}
