package com.velvitix.windows.app.ui

/**
 * Which desktop UI toolkit to launch. [COMPOSE] is the Compose shell; [SWING]
 * is the legacy fallback used on older Windows versions when the legacy
 * Compose probe does not report support.
 */
internal enum class WindowsDesktopUiToolkit { COMPOSE, SWING }
