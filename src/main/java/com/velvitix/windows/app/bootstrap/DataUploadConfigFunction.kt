/*
 * Wraps the config repository's data upload lookup as a suspending function of scene, package name
 * and ratio, passing the arguments through and returning the result unchanged, including null.
 */
package com.velvitix.windows.app.bootstrap

import com.velvitix.windows.app.network.config.WindowsConfigRepository
import com.velvitix.windows.app.network.config.WindowsDataUploadConfig

internal class DataUploadConfigFunction(
    private val configRepository: WindowsConfigRepository,
) : suspend (String, String, Int) -> WindowsDataUploadConfig? {
    override suspend fun invoke(scene: String, packageName: String, socialRatio: Int): WindowsDataUploadConfig? =
        configRepository.dataUploadConfig(scene, packageName, socialRatio)
}
