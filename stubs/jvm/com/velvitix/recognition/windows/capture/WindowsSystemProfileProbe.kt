package com.velvitix.recognition.windows.capture

/**
 * Linux stand-in for WindowsSystemProfileProbe, whose original asks ntdll's RtlGetVersion through
 * JNA; JNA refuses the stdcall convention on Linux. The Linux profile of pom.xml compiles this file
 * in place of the original. It answers a Windows 10 x64 profile, build 19045, so the capture
 * factory and OCR take their modern paths (served by the stand-ins in stubs/native).
 */
internal object WindowsSystemProfileProbe {
    fun detect(): WindowsSystemProfile =
        WindowsSystemProfile(
            major = 10,
            minor = 0,
            build = 19045,
            servicePackMajor = 0,
            architecture = WindowsArchitecture.X64,
        )
}
