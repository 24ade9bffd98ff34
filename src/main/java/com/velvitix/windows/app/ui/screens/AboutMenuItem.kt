/*
 * Holds one About menu entry: an icon, a title and its click action.
 */
package com.velvitix.windows.app.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

internal data class AboutMenuItem(
    val icon: ImageVector,
    val title: String,
    val onClick: () -> Unit
)
