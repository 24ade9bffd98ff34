/*
 * Derives a stable per-app device UUID from the Windows MachineGuid registry value. It returns
 * null when the value can't be read or parsed, or is all zeros. The GUID, with its braces
 * stripped, is hashed with the app namespace and the storage directory, so the raw machine GUID is
 * never returned.
 */
package com.velvitix.windows.app.settings

import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import java.nio.charset.StandardCharsets
import java.util.UUID

object WindowsMachineIdentity {
    private const val MACHINE_GUID_KEY = """SOFTWARE\Microsoft\Cryptography"""
    private const val MACHINE_GUID_VALUE = "MachineGuid"
    private const val APP_NAMESPACE = "com.velvitix.windows"
    private val ZERO_UUID = UUID(0L, 0L)

    fun deviceId(): UUID? =
        runCatching {
            // Any registry read failure is turned into null by runCatching.
            fromMachineGuid(
                Advapi32Util.registryGetStringValue(
                    WinReg.HKEY_LOCAL_MACHINE,
                    MACHINE_GUID_KEY,
                    MACHINE_GUID_VALUE,
                ),
            )
        }.getOrNull()

    internal fun fromMachineGuid(value: String?): UUID? {
        val machineGuid =
            value?.trim()?.removePrefix("{")?.removeSuffix("}")
                ?.let { runCatching { UUID.fromString(it) }.getOrNull() }
                ?: return null
        if (machineGuid == ZERO_UUID) return null
        // nameUUIDFromBytes makes an MD5-based UUID, so the same GUID and storage directory always
        // give the same id.
        return UUID.nameUUIDFromBytes(
            "$APP_NAMESPACE:${WindowsBuildEnvironment.storageDirectory}:$machineGuid"
                .toByteArray(StandardCharsets.UTF_8),
        )
    }
}
