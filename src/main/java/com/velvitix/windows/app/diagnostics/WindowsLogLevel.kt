package com.velvitix.windows.app.diagnostics

/**
 * Severity used by the Windows diagnostics logging policy, ordered from least to most severe.
 *
 * - [DEBUG]: low-value traffic that is recorded locally but not uploaded.
 * - [INFO]: normal events; the lowest level that is uploaded.
 * - [WARN]: an abnormal result that did not fail the operation.
 * - [ERROR]: a failure of the current operation.
 */
enum class WindowsLogLevel {
    /**
     * Declaration order is the severity order, and comparisons such as level >= INFO depend on it.
     */
    DEBUG,
    INFO,
    WARN,
    ERROR,
}
