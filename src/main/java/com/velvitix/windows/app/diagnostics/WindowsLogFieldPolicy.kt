/*
 * Cleans diagnostic data before logging. sanitize drops null values and sensitive keys, rewrites
 * the remaining keys into lowercase underscore form, and keeps only simple values as strings
 * capped at 1,024 characters. Sensitivity is checked on the rewritten key, so camelCase,
 * hyphenated and spaced spellings hit the same rules. Message and stack-line cleaning masks bearer
 * values, token-like key=value pairs and standalone 11-digit runs.
 */
package com.velvitix.windows.app.diagnostics

object WindowsLogFieldPolicy {

    private const val MAX_VALUE_LENGTH = 1_024

    fun sanitize(properties: Map<String, Any?>): Map<String, String> = buildMap {
        for ((rawKey, value) in properties) {
            if (value == null || isSensitiveKey(rawKey)) continue
            val normalizedKey = normalize(rawKey)
            // Values stringify cannot convert, such as maps or lists holding objects, are dropped
            // instead of written.
            stringify(value)?.let { put(normalizedKey, it.take(MAX_VALUE_LENGTH)) }
        }
    }

    fun sanitizeThrowableMessage(message: String?): String? {
        if (message.isNullOrBlank()) return null
        return message
            .replace(Regex("""(?i)Bearer\s+\S+"""), "Bearer ***")
            .replace(Regex("""(?i)(token|secret|sms[_-]?code|verification[_-]?code)=([^\s&,)]+)"""), "$1=***")
            .replace(Regex("""(?<!\d)1[3-9]\d{9}(?!\d)"""), "***")
            .take(MAX_VALUE_LENGTH)
    }

    fun sanitizeStackLine(line: String): String? = sanitizeThrowableMessage(line)

    private fun isSensitiveKey(key: String): Boolean {
        val normalized = normalize(key)
        return normalized in sensitiveExactKeys || normalized.endsWith("_token") ||
            normalized.endsWith("_phone") || normalized.endsWith("_secret") ||
            normalized.contains("password")
    }

    private fun normalize(key: String): String {
        val camelBoundary = key.trim()
            .replace(Regex("""([a-z0-9])([A-Z])"""), "$1_$2")
            .lowercase()
        return camelBoundary.replace('-', '_').replace(' ', '_')
    }

    private fun stringify(value: Any): String? = when (value) {
        is String -> value
        is Number, is Boolean -> value.toString()
        is Enum<*> -> value.name
        is Iterable<*> -> {
            if (value.all { it == null || it is String || it is Number || it is Boolean || it is Enum<*> }) {
                // Nulls become empty entries, so listOf("a", null, 3) gives "[a, , 3]".
                value.joinToString(prefix = "[", postfix = "]") { it?.toString().orEmpty() }
            } else null
        }
        else -> null
    }

    private val sensitiveExactKeys = setOf(
        "phone",
        "phone_number",
        "user_phone",
        "mobile",
        "sms_code",
        "verification_code",
        "code",
        "token",
        "access_token",
        "auth_token",
        "security_token",
        "access_key_id",
        "access_key_secret",
        "encrypted",
        "response_body",
        "responsebody",
    )
}
