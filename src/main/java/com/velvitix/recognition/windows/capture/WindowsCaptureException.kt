/*
 * Unchecked exception that pairs a WindowsCaptureErrorCode with a message and an optional cause.
 */
package com.velvitix.recognition.windows.capture

class WindowsCaptureException(
    val code: WindowsCaptureErrorCode,
    message: String,
    cause: Throwable? = null,
) : RuntimeException(message, cause)
