/*
 * Shows the RADIUS_LOGO product image, and Modifier.size makes it a square whose side is the given
 * size, 58 dp by default.
 */
package com.velvitix.windows.app.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
internal fun WindowsBrandMark(
  modifier: Modifier = Modifier,
  size: Dp = 58.dp,
) {
  WindowsProductImage(WindowsProductAsset.RADIUS_LOGO, null, modifier.size(size))
}
