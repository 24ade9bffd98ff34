/*
 * Resolves model configuration through the repository's model-center call, and
 * WindowsModelCenterRecognitionMapper converts the request and the response. A null response
 * becomes a failure result that carries a reason diagnostic. Otherwise the mapper builds the
 * result.
 */
package com.velvitix.windows.app.host

import com.velvitix.recognition.core.host.ModelConfigSource
import com.velvitix.recognition.core.model.ModelConfigResolveRequest
import com.velvitix.recognition.core.model.ModelConfigResolveResult
import com.velvitix.windows.app.network.config.WindowsConfigRepository

class WindowsNetworkModelConfigSource(
    private val repository: WindowsConfigRepository,
    private val clockMs: () -> Long = { System.currentTimeMillis() },
) : ModelConfigSource {
    // clockMs is read exactly once per call in either branch, so resolvedAtMs records when the
    // response was handled.
    override suspend fun resolve(request: ModelConfigResolveRequest): ModelConfigResolveResult {
        val response = repository.resolveModelCenter(WindowsModelCenterRecognitionMapper.toResolveRequest(request))
        return if (response == null) {
            ModelConfigResolveResult(
                source = "windows_model_center_failed",
                resolvedAtMs = clockMs(),
                null,
                null,
                null,
                diagnostics = mapOf("reason" to "windows_model_center_network_failed"),
            )
        } else {
            WindowsModelCenterRecognitionMapper.toResolveResult(response, clockMs())
        }
    }
}
