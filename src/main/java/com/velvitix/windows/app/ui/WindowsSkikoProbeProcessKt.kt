/*
 * Recognises the probe invocation: the flag alone yields a pid-based manual id, the flag plus a
 * valid UUID yields that UUID, and anything else yields null.
 */
package com.velvitix.windows.app.ui

import java.util.UUID

internal const val WINDOWS_SKIKO_PROBE_ARGUMENT = "--internal-skiko-probe"

internal fun windowsSkikoProbeId(args: Array<String>): String? {
    if (args.firstOrNull() != WINDOWS_SKIKO_PROBE_ARGUMENT || args.size > 2) return null
    val value = args.getOrNull(1) ?: return "manual-${ProcessHandle.current().pid()}"
    return runCatching { UUID.fromString(value).toString() }.getOrNull()
}
