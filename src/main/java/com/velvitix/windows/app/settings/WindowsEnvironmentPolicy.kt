/*
 * Picks the runtime environment. Debug and rc builds take POKERCOPILOT_ENV, then the local
 * setting, then production. Release builds use test only when the packaged environment is "test".
 */
package com.velvitix.windows.app.settings

class WindowsEnvironmentPolicy(
    private val environment: Map<String, String> = System.getenv(),
    runtimeBuildType: String = WindowsRuntimeBuildInfo.loadBuildType(),
    private val packagedEnvironment: String = WindowsBuildEnvironment.environment
) {
    /**
     * Any build type other than debug, rc or release, such as "beta", is treated as release.
     */
    val buildType: String = runtimeBuildType.trim().lowercase().let {
        if (it in setOf("debug", "rc", "release")) it else "release"
    }

    fun resolve(settings: WindowsLocalSettings): WindowsRuntimeEnvironment =
        if (buildType in setOf("debug", "rc")) {
            WindowsRuntimeEnvironment.parse(environment["POKERCOPILOT_ENV"])
                ?: WindowsRuntimeEnvironment.parse(settings.environment)
                ?: WindowsRuntimeEnvironment.PRODUCTION
        } else if (packagedEnvironment == "test") {
            WindowsRuntimeEnvironment.TEST
        } else {
            WindowsRuntimeEnvironment.PRODUCTION
        }
}
