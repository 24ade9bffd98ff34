/*
 * Names how a capture was obtained, with each constant carrying a lowercase wire string.
 */
package com.velvitix.recognition.windows.capture

enum class WindowsCaptureSemantics(val wireValue: String) {
    WINDOW_ISOLATED("window_isolated"),
    APP_RENDERED("app_rendered"),
    DESKTOP_CROP("desktop_crop"),
    UNKNOWN("unknown");
}
