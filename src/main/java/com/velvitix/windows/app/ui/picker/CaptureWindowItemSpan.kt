/*
 * Adapts a span function of index and item into the index-only form a lazy grid asks for, reading
 * the item from items.
 */
package com.velvitix.windows.app.ui.picker

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.velvitix.windows.app.ui.state.WindowsCaptureWindowUiState

/**
 * The returned lambda keeps the span scope as receiver, so span can still read the grid's line
 * sizes.
 */
private fun captureWindowItemSpan(
    items: List<WindowsCaptureWindowUiState>,
    span: LazyGridItemSpanScope.(index: Int, item: WindowsCaptureWindowUiState) -> GridItemSpan,
): LazyGridItemSpanScope.(index: Int) -> GridItemSpan = { index ->
    span(index, items[index])
}
