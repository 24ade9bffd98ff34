/*
 * Lists the lifecycle phases of a capture session, each paired with a lowercase string for the
 * wire.
 */
package com.velvitix.recognition.windows.capture

enum class WindowsCaptureSessionPhase(val wireValue: String) {
    IDLE("idle"),
    STARTING("starting"),
    RUNNING("running"),
    RECOVERING("recovering"),
    DEGRADED("degraded"),
    STOPPED("stopped"),
    FAILED("failed")
}
