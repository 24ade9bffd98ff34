/*
 * Carries one session anomaly and, when known, the user it concerns.
 */
package com.velvitix.windows.app.session

data class WindowsSessionAnomalyEvent(val kind: WindowsSessionAnomalyKind, val userId: String?)
