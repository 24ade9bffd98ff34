/*
 * Names capture backends with the lowercase strings written into event properties.
 */
package com.velvitix.recognition.windows.capture

enum class WindowsCaptureBackendKind(
    val wireValue: String,
) {
    WGC("wgc"),
    GDI("gdi"),
    UNKNOWN("unknown"),
}
