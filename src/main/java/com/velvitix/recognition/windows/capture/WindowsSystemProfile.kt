package com.velvitix.recognition.windows.capture

/**
 * For example, 6.1 with service pack 0 fails supportsLegacyCapture, while 6.2 passes with any
 * service pack. Version 10 build 17763 fails canAttemptWgcInterop.
 */
internal data class WindowsSystemProfile(
    val major: Int,
    val minor: Int,
    val build: Int,
    val servicePackMajor: Int,
    val architecture: WindowsArchitecture,
) {
    // Requires x64 and version 6.1 with service pack 1 or later.
    val supportsLegacyCapture: Boolean
        get() =
            architecture == WindowsArchitecture.X64 &&
                (
                    major > 6 ||
                        major == 6 && (
                            minor > 1 ||
                                minor == 1 && servicePackMajor >= 1
                        )
                    )

    // Requires x64 and Windows 10 build 18362 or later.
    val canAttemptWgcInterop: Boolean
        get() = architecture == WindowsArchitecture.X64 && major >= 10 && build >= 18362
}
