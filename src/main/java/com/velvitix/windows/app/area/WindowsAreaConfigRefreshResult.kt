/*
 * Outcome of a refresh: refreshed kinds, cached kinds, and a String for each failed kind.
 */
package com.velvitix.windows.app.area

import com.velvitix.recognition.core.host.EncryptedRecognitionConfigKind

data class WindowsAreaConfigRefreshResult(
    val refreshedKinds: Set<EncryptedRecognitionConfigKind>,
    val cachedKinds: Set<EncryptedRecognitionConfigKind>,
    val failures: Map<EncryptedRecognitionConfigKind, String>
)
