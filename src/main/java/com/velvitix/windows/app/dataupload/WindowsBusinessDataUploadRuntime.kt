package com.velvitix.windows.app.dataupload

import com.velvitix.recognition.windows.preprocess.WindowsRecognitionAreaProvider
import com.velvitix.windows.app.diagnostics.WindowsDiagnosticObjectUploader
import com.velvitix.windows.app.network.config.WindowsDataUploadConfig
import com.velvitix.windows.app.runtime.WindowsLiveRecognitionStartRequest
import com.velvitix.windows.app.settings.WindowsLocalSettings
import java.nio.file.Path

/**
 * Business data upload of a recognition session. The bootstrap builds one per app run and the UI
 * hands it to the live recognition starter. It asks the server's upload gate whether the session's
 * game is enabled and reports the answer to diagnostics; it uploads nothing itself.
 */
class WindowsBusinessDataUploadRuntime(
    private val gateway: suspend (String, String, Int) -> WindowsDataUploadConfig?,
    private val uploader: WindowsDiagnosticObjectUploader,
    private val areaProvider: WindowsRecognitionAreaProvider,
    private val metadataRoot: Path,
    private val settings: WindowsLocalSettings,
    private val diagnosticsReporter: (String, Map<String, Any?>) -> Unit,
    private val clockMs: () -> Long = System::currentTimeMillis,
) {
    /**
     * Asks the upload gate for the request's game, mode and player count; no answer counts as
     * disabled.
     */
    suspend fun isUploadEnabled(request: WindowsLiveRecognitionStartRequest): Boolean {
        val config = gateway(request.gameName, request.gameMode, request.playerCount)
        val enabled = config?.enabled == true
        runCatching {
            diagnosticsReporter(
                "windows_business_data_upload_checked",
                mapOf(
                    "enabled" to enabled,
                    "config_id" to config?.configId,
                    "game_name" to request.gameName,
                    "game_mode" to request.gameMode,
                    "player_count" to request.playerCount,
                ),
            )
        }
        return enabled
    }
}
