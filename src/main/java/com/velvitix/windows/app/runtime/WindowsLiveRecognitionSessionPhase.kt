/*
 * Lists the six lifecycle stages of a live recognition session.
 */
package com.velvitix.windows.app.runtime

enum class WindowsLiveRecognitionSessionPhase {
    IDLE,
    STARTING,
    RUNNING,
    STOPPING,
    STOPPED,
    FAILED,
}
