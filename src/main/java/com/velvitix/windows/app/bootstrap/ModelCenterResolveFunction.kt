/*
 * Turns the config repository's model center resolution into a suspending function value. The
 * request goes through as is, and the repository's nullable response returns to the caller
 * unchanged, including null.
 */
package com.velvitix.windows.app.bootstrap

import com.velvitix.windows.app.network.config.WindowsConfigRepository
import com.velvitix.windows.app.network.config.WindowsModelCenterResolveRequest
import com.velvitix.windows.app.network.config.WindowsModelCenterResolveResponse

internal class ModelCenterResolveFunction(
    private val configRepository: WindowsConfigRepository,
) : suspend (WindowsModelCenterResolveRequest) -> WindowsModelCenterResolveResponse? {
    override suspend fun invoke(request: WindowsModelCenterResolveRequest): WindowsModelCenterResolveResponse? =
        configRepository.resolveModelCenter(request)
}
