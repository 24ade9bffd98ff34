/*
 * Records install attribution and reports it once per origin token. capturePriorInstall runs early
 * in a launch: it writes the state file if it is absent and caches the origin read from the
 * installer's file. onWindowReady is gated by the build flag and a one-shot flag, and starts a
 * daemon thread that runs activate. activate reads the state file, skips tokens already
 * acknowledged, and builds a network service from local settings, environment policy and device
 * identity. It makes one blocking request and stores the token's hash only on success. If
 * onWindowReady runs before capturePriorInstall, it reads the origin file itself.
 */
package com.velvitix.windows.app.attribution

import com.velvitix.recognition.core.model.sha256Hex
import com.velvitix.windows.app.WindowsJson
import com.velvitix.windows.app.network.WindowsNetworkResultCategory
import com.velvitix.windows.app.network.WindowsNetworkService
import com.velvitix.windows.app.network.WindowsRequestMetadata
import com.velvitix.windows.app.network.WindowsRequestMetadataProvider
import com.velvitix.windows.app.settings.WindowsAppDirectories
import com.velvitix.windows.app.settings.WindowsBuildEnvironment
import com.velvitix.windows.app.settings.WindowsDeviceIdentityStore
import com.velvitix.windows.app.settings.WindowsEnvironmentPolicy
import com.velvitix.windows.app.settings.WindowsLocalSettingsStore
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.runBlocking

/**
 * Install attribution. Every launch records, once, whether an install already existed and reads
 * the installer's origin file; the first window of a launch then reports the activation to the
 * backend once per origin token, when the build enables attribution.
 */
object WindowsAttributionRuntime {
    private const val STATE_FILE = "attribution-state.json"
    private const val ORIGIN_FILE = "install-origin.json"

    /**
     * Written on the launching thread by capturePriorInstall and read on the attribution thread.
     */
    @Volatile
    private var origin: WindowsInstallOrigin? = null
    /**
     * Never reset, so a failed activation is retried only by a later launch, not by later windows
     * of this one.
     */
    private val activationStarted = AtomicBoolean(false)

    fun capturePriorInstall() {
        runCatching {
            val root = WindowsAppDirectories.default().root
            val stateFile = root.resolve(STATE_FILE)
            // Settings are written by every earlier full launch, so their presence before this
            // launch writes anything marks an existing install.
            if (!Files.exists(stateFile)) {
                // Nothing here overwrites an existing state file, so the existing flag is decided
                // by the first launch that finds no state file; activate copies it forward.
                writeState(stateFile, WindowsActivationState(existing = Files.exists(root.resolve("settings.json"))))
            }
        }
        origin = readOrigin()
    }

    fun onWindowReady() {
        if (!WindowsBuildEnvironment.attributionEnabled || !activationStarted.compareAndSet(false, true)) return
        // The request runs off the UI thread, and any failure is left for the next launch.
        Thread({ runCatching { activate(origin ?: readOrigin()) } }, "windows-attribution").apply {
            isDaemon = true
            start()
        }
    }

    private fun activate(origin: WindowsInstallOrigin) {
        val directories = WindowsAppDirectories.default()
        val stateFile = directories.root.resolve(STATE_FILE)
        // A missing or unparsable state file is replaced with a default state, whose existing flag
        // is then whatever the default holds.
        val state = readState(stateFile) ?: WindowsActivationState().also { writeState(stateFile, it) }
        val tokenHash = sha256Hex(origin.token)
        // A repeated token sends nothing; an origin file carrying a new token is reported again.
        if (state.acknowledgedTokenHash == tokenHash) return
        val settings = WindowsLocalSettingsStore(directories.root).load()
        val environment = WindowsEnvironmentPolicy().resolve(settings)
        val deviceId = WindowsDeviceIdentityStore(directories.root).loadOrCreate()
        val network = WindowsNetworkService(
            baseUrlProvider = { environment.baseUrl },
            metadataProvider = {
                WindowsRequestMetadataProvider(
                    WindowsRequestMetadata(
                        productId = settings.productId,
                        versionName = WindowsBuildEnvironment.versionName,
                        versionCode = WindowsBuildEnvironment.versionCode,
                        deviceId = deviceId,
                        channel = settings.channel,
                    ),
                ).headers()
            },
            environmentName = environment.wireValue,
        )
        // Blocking is acceptable because this runs on the dedicated attribution thread, never the
        // UI thread.
        val result = runBlocking { WindowsAttributionApi(network).activate(state, origin) }
        // Any other category leaves the state file unchanged, so the same token is retried on the
        // next launch.
        if (result.category == WindowsNetworkResultCategory.SUCCESS) {
            writeState(stateFile, state.copy(acknowledgedTokenHash = tokenHash))
        }
    }

    // The installer leaves the origin file beside the packaged launcher. Without one, the default
    // origin reports "no_origin_file".
    private fun readOrigin(): WindowsInstallOrigin {
        // When the system property is unset, the path has no parent, or no regular file exists
        // there, the default origin is used.
        val file = System.getProperty("jpackage.app-path")
            ?.let { runCatching { Path.of(it).parent?.resolve(ORIGIN_FILE) }.getOrNull() }
            ?.takeIf(Files::isRegularFile)
            ?: return WindowsInstallOrigin()
        // An unparsable file still yields an origin, marked "read_failed", and activate reports
        // that origin.
        return runCatching {
            Files.newBufferedReader(file, StandardCharsets.UTF_8).use { reader ->
                WindowsJson.default.fromJson(reader, WindowsInstallOrigin::class.java)
            }.copy(status = "read")
        }.getOrElse { WindowsInstallOrigin(status = "read_failed") }
    }

    /**
     * Returns null for a missing or malformed file, which activate treats as a first run.
     */
    private fun readState(file: Path): WindowsActivationState? = runCatching {
        Files.newBufferedReader(file, StandardCharsets.UTF_8).use { reader ->
            WindowsJson.default.fromJson(reader, WindowsActivationState::class.java)
        }
    }.getOrNull()

    private fun writeState(file: Path, state: WindowsActivationState) {
        Files.createDirectories(file.parent)
        Files.writeString(file, WindowsJson.default.toJson(state), StandardCharsets.UTF_8)
    }
}
