/*
 * Port through which callers obtain the windows available for capture.
 */
package com.velvitix.windows.app.runtime

public interface WindowsCaptureWindowListPort {
    public fun listCaptureWindows(): List<WindowsCaptureWindowOption>
}
