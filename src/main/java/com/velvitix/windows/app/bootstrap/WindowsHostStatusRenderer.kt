/*
 * Turns a WindowsHostStatus into labelled text lines in a fixed order, and render joins them with
 * the platform line separator. Null or blank optional strings print as "-". The user id is
 * shortened to a masked prefix. Warnings get secrets masked before printing.
 */
package com.velvitix.windows.app.bootstrap

public object WindowsHostStatusRenderer {
    public fun render(status: WindowsHostStatus): String = lines(status).joinToString(separator = System.lineSeparator())

    public fun lines(status: WindowsHostStatus): List<String> = buildList {
        add("windows_host_status")
        add("settings: ${format(status.settings)}")
        add("base_url: ${status.baseUrl}")
        add("product_id: ${status.productId}")
        add("channel: ${status.channel.orDash()}")
        add("build_type: ${status.buildType}")
        add("environment: ${status.environment}")
        add("device_id_present: ${status.deviceIdPresent}")
        add("session: ${format(status.session)}")
        add("user_id: ${status.userId.redactUserId()}")
        add("host_services: ${format(status.hostServices)}")
        add("model_config_source: ${format(status.modelConfigSource)}")
        add("lua_script_source: ${format(status.luaScriptSource)}")
        add("encrypted_config_source: ${format(status.encryptedConfigSource)}")
        add("diagnostics: ${format(status.diagnostics)}")
        add("refresh: ${format(status.refresh)}")
        // These two lines appear only when the value is non-null, so the total line count can
        // change.
        status.subscription?.let { add("subscription: ${format(it)}") }
        status.encryptedConfig?.let { add("encrypted_config: ${format(it)}") }
        add("model_center: ${format(status.modelCenter)}")
        add("lua_source: ${format(status.luaSource)}")
        // Numbering starts at 1, so the first warning prints as warning_1.
        status.warnings.forEachIndexed { index, warning -> add("warning_${index + 1}: ${warning.sanitize()}") }
    }

    private fun format(value: WindowsHostStatusValue): String = buildString {
        append(value.code)
        // A null or blank detail leaves only the code, so code "ok" with detail "cached" gives "ok
        // (cached)".
        value.detail
            ?.takeIf { it.isNotBlank() }
            ?.let { detail ->
                append(" (")
                append(detail)
                append(")")
            }
    }

    private fun String?.redactUserId(): String {
        if (isNullOrBlank()) return "-"
        return when {
            // "ab" becomes "a***" and "abcdef" becomes "abc****", so ids of three or fewer
            // characters show only one character.
            length <= 3 -> take(1) + "***"
            else -> take(3) + "****"
        }
    }

    /**
     * Keys are matched in any letter case, except "Bearer". A value ends at whitespace or ")", so
     * "token=abc)" becomes "token=***)".
     */
    private fun String.sanitize(): String =
        replace(Regex("Bearer\\s+\\S+"), "Bearer ***")
            .replace(Regex("(?i)(token=)[^\\s)]+"), "$1***")
            .replace(Regex("(?i)(phone=)1[3-9]\\d{9}"), "$1***")
            .replace(Regex("(?i)(verificationCode=)[^\\s)]+"), "$1***")
            .replace(Regex("(?i)(smsCode=)[^\\s)]+"), "$1***")

    private fun String?.orDash(): String = if (isNullOrBlank()) "-" else this
}
