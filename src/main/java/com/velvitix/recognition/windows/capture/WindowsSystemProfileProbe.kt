/*
 * Reads the running Windows version through ntdll's RtlGetVersion via JNA and pairs it with the
 * JVM's process architecture in a WindowsSystemProfile. The os.name check runs first, so on other
 * platforms detect throws before Ntdll.INSTANCE, and with it the ntdll binding, is ever touched.
 */
package com.velvitix.recognition.windows.capture

import com.sun.jna.Native
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

import java.util.Locale

internal object WindowsSystemProfileProbe {
    fun detect(): WindowsSystemProfile {
        val operatingSystem = System.getProperty("os.name").orEmpty()
        if (!operatingSystem.startsWith("Windows", ignoreCase = true)) {
            throw WindowsCaptureException(
                code = WindowsCaptureErrorCode.OS_VERSION_UNAVAILABLE,
                message = "Windows system version is unavailable on this platform",
            )
        }
        val version = WinNT.OSVERSIONINFOEX()
        // The explicit write() before the call and read() after it keep the Java fields in step
        // with the native memory that RtlGetVersion fills.
        version.write()
        val status = Ntdll.INSTANCE.RtlGetVersion(version)
        // Any nonzero status is treated as failure. toUInt prints it as unsigned hex, so
        // -1073741823 is reported as 0xc0000001 rather than as a negative number.
        if (status != 0) {
            throw WindowsCaptureException(
                code = WindowsCaptureErrorCode.OS_VERSION_UNAVAILABLE,
                message = "RtlGetVersion failed with status 0x${status.toUInt().toString(16)}",
            )
        }
        version.read()
        return WindowsSystemProfile(
            major = version.dwMajorVersion.toInt(),
            minor = version.dwMinorVersion.toInt(),
            build = version.dwBuildNumber.toInt(),
            servicePackMajor = version.wServicePackMajor.toInt(),
            architecture = currentArchitecture(),
        )
    }

    private fun currentArchitecture(): WindowsArchitecture {
        // Pointer size and os.arch must agree. A 32-bit JVM on 64-bit Windows reports x86 with
        // 4-byte pointers and is classed X86, and any other pairing gives UNKNOWN. Locale.ROOT
        // keeps the lowercasing independent of the default locale.
        val name = System.getProperty("os.arch").orEmpty().lowercase(Locale.ROOT)
        return when {
            Native.POINTER_SIZE == 8 &&
                (name == "amd64" || name == "x86_64") ->
                WindowsArchitecture.X64
            Native.POINTER_SIZE == 8 &&
                (name == "aarch64" || name == "arm64") ->
                WindowsArchitecture.ARM64
            Native.POINTER_SIZE == 4 &&
                (name == "x86" || name == "i386" || name == "i486" || name == "i586" || name == "i686") ->
                WindowsArchitecture.X86
            else -> WindowsArchitecture.UNKNOWN
        }
    }

    private interface Ntdll : StdCallLibrary {
        fun RtlGetVersion(versionInfo: WinNT.OSVERSIONINFOEX): Int

        companion object {
            val INSTANCE: Ntdll =
                Native.load(
                    "ntdll",
                    Ntdll::class.java,
                    W32APIOptions.DEFAULT_OPTIONS,
                )
        }
    }
}
