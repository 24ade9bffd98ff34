/*
 * Keeps a default blocked-screen message that is visible only within this file.
 */
package com.velvitix.windows.app.ui.overlay

private const val DEFAULT_BLOCKED_MESSAGE = "当前画面不可记牌"
