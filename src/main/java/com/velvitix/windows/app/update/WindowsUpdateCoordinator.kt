/*
 * Wires update checking and installation for this machine and exposes both as suspend calls.
 * createDefault probes the system profile and build environment to build one fixed check context
 * and a network service, and places downloads under the app's updates directory. check passes that
 * context to the checker. install takes a release, usually one from an Available result, and
 * downloads its MSI into the updates directory. It then hands the MSI to the stager together with
 * the release's expected hash and publisher.
 */
package com.velvitix.windows.app.update

import com.velvitix.recognition.windows.capture.WindowsArchitecture
import com.velvitix.recognition.windows.capture.WindowsSystemProfileProbe
import com.velvitix.windows.app.network.WindowsNetworkService
import com.velvitix.windows.app.settings.WindowsAppDirectories
import com.velvitix.windows.app.settings.WindowsBuildEnvironment
import java.nio.file.Path

class WindowsUpdateCoordinator(
    private val checker: WindowsUpdateChecker,
    private val context: WindowsUpdateCheckContext,
    private val updateDirectory: Path,
    private val downloader: WindowsMsiUpdateDownloader = WindowsMsiUpdateDownloader(),
    private val installer: WindowsMsiInstallerStager = WindowsMsiInstallerStager(),
) {
    companion object {
        fun createDefault(): WindowsUpdateCoordinator {
            val profile = WindowsSystemProfileProbe.detect()
            // The checker compares these strings with the release's arch, so they must match the
            // values the server returns, or checks fail with unexpected_arch.
            val architecture = when (profile.architecture) {
                WindowsArchitecture.X64 -> "x64"
                WindowsArchitecture.X86 -> "x86"
                WindowsArchitecture.ARM64 -> "arm64"
                WindowsArchitecture.UNKNOWN -> "unknown"
            }
            val network = WindowsNetworkService(
                baseUrlProvider = { WindowsBuildEnvironment.baseUrl },
                metadataProvider = {
                    mapOf(
                        "X-OS-Type" to "windows",
                        "X-App-Version" to WindowsBuildEnvironment.versionName,
                        "X-Channel" to WindowsBuildEnvironment.channel,
                    )
                },
            )
            return WindowsUpdateCoordinator(
                checker = WindowsUpdateChecker(network),
                context = WindowsUpdateCheckContext(
                    currentVersionCode = WindowsBuildEnvironment.versionCode,
                    channel = WindowsBuildEnvironment.channel,
                    osBuild = profile.build,
                    arch = architecture,
                ),
                updateDirectory = WindowsAppDirectories.default().root.resolve("updates"),
            )
        }
    }

    suspend fun check(): WindowsUpdateCheckResult = checker.check(context)

    suspend fun install(
        release: WindowsUpdateRelease,
        onProgress: (Long, Long) -> Unit = { _, _ -> },
    ): WindowsUpdateInstallResult =
        when (val downloaded = downloader.download(release, updateDirectory, onProgress)) {
            is WindowsMsiDownloadResult.Failed ->
                WindowsUpdateInstallResult.Failed(downloaded.reason)
            is WindowsMsiDownloadResult.Ready -> {
                // Passes the release's expected digest and publisher along with the downloaded
                // installer, and puts the log in the same updates directory.
                val staged = installer.stage(
                    installer = downloaded.installer,
                    logFile = updateDirectory.resolve("install.log"),
                    expectedSha256 = release.sha256,
                    expectedPublisher = release.publisher,
                )
                // Once the installer has started, the caller is told to exit the app rather than
                // carry on.
                if (staged.started) {
                    WindowsUpdateInstallResult.ExitRequired
                } else {
                    // Falls back to a generic reason when staging reports none.
                    WindowsUpdateInstallResult.Failed(
                        staged.reason ?: "installer staging failed",
                    )
                }
            }
        }
}
