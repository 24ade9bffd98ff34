/*
 * Lists processor architectures for a system profile; the factory reports the lowercase name.
 */
package com.velvitix.recognition.windows.capture

enum class WindowsArchitecture {
    X64,
    X86,
    ARM64,
    UNKNOWN,
}
