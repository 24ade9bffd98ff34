/*
 * Names the five phases a recording can be in.
 */
package com.velvitix.windows.app.ui.state

/**
 * Ordinals follow this declaration order.
 */
enum class WindowsRecordingState { IDLE, STARTING, RUNNING, STOPPING, FAILED }
