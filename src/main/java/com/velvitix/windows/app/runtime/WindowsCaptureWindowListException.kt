/*
 * Unchecked exception that tags an underlying cause, and its message, with a window-list error
 * code.
 */
package com.velvitix.windows.app.runtime

public class WindowsCaptureWindowListException(
    public val code: WindowsCaptureWindowListErrorCode,
    cause: Throwable,
) : RuntimeException(cause.message, cause)
