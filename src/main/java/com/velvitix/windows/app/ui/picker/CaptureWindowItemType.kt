/*
 * Returns a content-type lookup that yields null for every index of items.
 */
package com.velvitix.windows.app.ui.picker

import com.velvitix.windows.app.ui.state.WindowsCaptureWindowUiState

private fun captureWindowItemType(
    items: List<WindowsCaptureWindowUiState>,
): (index: Int) -> Any? = { index ->
    val item = items[index]
    null
}
