/*
 * Holds the app's storage root and its diagnostics, model and lua folders. default() places the
 * root under the user's home in .poker-copilot plus the build's storageDirectory. For any
 * environment other than production, forEnvironment moves all four paths under
 * root/environments/<wireValue>.
 */
package com.velvitix.windows.app.settings

import java.nio.file.Path
import java.nio.file.Paths

data class WindowsAppDirectories(
    val root: Path,
    val diagnostics: Path,
    val model: Path,
    val lua: Path
) {
    fun forEnvironment(environment: WindowsRuntimeEnvironment): WindowsAppDirectories {
        if (environment == WindowsRuntimeEnvironment.PRODUCTION) return this
        val environmentRoot = root.resolve("environments").resolve(environment.wireValue)
        fun remap(path: Path): Path {
            // A path under root keeps its relative part, so root/model becomes
            // environments/<wireValue>/model. A path outside root keeps only its file name.
            val relative = if (path.startsWith(root)) root.relativize(path) else path.fileName
            return environmentRoot.resolve(relative)
        }
        return WindowsAppDirectories(
            root = environmentRoot,
            diagnostics = remap(diagnostics),
            model = remap(model),
            lua = remap(lua)
        )
    }

    companion object {
        fun default(): WindowsAppDirectories {
            val root = Paths.get(System.getProperty("user.home"), ".poker-copilot", WindowsBuildEnvironment.storageDirectory)
            return WindowsAppDirectories(
                root = root,
                diagnostics = root.resolve("diagnostics"),
                model = root.resolve("model"),
                lua = root.resolve("lua")
            )
        }
    }
}
