/*
 * Host contract that resolves a model config request to a result, or null, through a suspend call.
 */
package com.velvitix.recognition.core.host

import com.velvitix.recognition.core.model.ModelConfigResolveRequest
import com.velvitix.recognition.core.model.ModelConfigResolveResult

interface ModelConfigSource {
    suspend fun resolve(request: ModelConfigResolveRequest): ModelConfigResolveResult?
}
