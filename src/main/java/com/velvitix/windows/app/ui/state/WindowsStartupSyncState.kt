/*
 * Startup sync status is one of idle, synced or failed.
 */
package com.velvitix.windows.app.ui.state

enum class WindowsStartupSyncState { IDLE, SYNCED, FAILED }
