/*
 * Adapts a key function of index and item into the index-only form by looking the item up.
 */
package com.velvitix.windows.app.ui.picker

import com.velvitix.windows.app.ui.state.WindowsCaptureWindowUiState

private fun captureWindowItemKey(
    items: List<WindowsCaptureWindowUiState>,
    key: (index: Int, item: WindowsCaptureWindowUiState) -> Any,
): (index: Int) -> Any = { index -> key(index, items[index]) }
