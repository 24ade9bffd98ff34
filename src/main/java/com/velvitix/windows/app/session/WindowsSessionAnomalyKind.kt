/*
 * Lists the two kinds of session anomaly an event reports.
 */
package com.velvitix.windows.app.session

enum class WindowsSessionAnomalyKind { UNAUTHORIZED, DEVICE_MISMATCH }
