/*
 * Download outcome: a ready installer path, or a failure reason marked resumable or not.
 */
package com.velvitix.windows.app.update

import java.nio.file.Path

sealed interface WindowsMsiDownloadResult {
    data class Ready(val installer: Path) : WindowsMsiDownloadResult
    data class Failed(val reason: String, val resumable: Boolean) : WindowsMsiDownloadResult
}
