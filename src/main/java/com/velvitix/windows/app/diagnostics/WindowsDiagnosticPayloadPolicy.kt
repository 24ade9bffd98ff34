/*
 * Scrubs a diagnostic property map before it is emitted, dropping entries whose keys look
 * sensitive and capping every level, while sanitizeValue recurses through maps, iterables and
 * arrays and returns plain maps and lists.
 */
package com.velvitix.windows.app.diagnostics

object WindowsDiagnosticPayloadPolicy {
    /**
     * Matched anywhere in a key and without regard to case, so "userAccessKey" is dropped too.
     */
    private val sensitiveKey = Regex("(?i)(token|authorization|verification.?code|sms.?code|access.?key|secret)")
    private const val MAX_DEPTH = 6
    private const val MAX_MAP_ENTRIES = 128
    private const val MAX_LIST_ENTRIES = 128
    private const val MAX_STRING_LENGTH = 4096

    /**
     * Drops entries whose keys look sensitive and caps entry counts, string lengths and nesting depth.
     */
    fun sanitize(properties: Map<String, Any?>): Map<String, Any?> {
        // The filter runs before take, so the 128-entry cap counts only kept entries.
        return properties
            .asSequence()
            .filterNot { (key, _) -> sensitiveKey.containsMatchIn(key) }
            .take(MAX_MAP_ENTRIES)
            .associate { (key, value) -> key to sanitizeValue(value, depth = 0) }
    }

    private fun sanitizeValue(value: Any?, depth: Int): Any? {
        // At the depth cap, even a collection becomes its truncated toString text instead of being
        // walked further.
        if (depth >= MAX_DEPTH) return value?.toString()?.take(MAX_STRING_LENGTH)
        return when (value) {
            null -> null
            is String -> value.take(MAX_STRING_LENGTH)
            is Number, is Boolean -> value
            is Map<*, *> -> value.entries.asSequence()
                .filterNot { (key, _) -> sensitiveKey.containsMatchIn(key.toString()) }
                .take(MAX_MAP_ENTRIES)
                .associate { (key, nested) -> key.toString() to sanitizeValue(nested, depth + 1) }
            is Iterable<*> -> value.take(MAX_LIST_ENTRIES).map { sanitizeValue(it, depth + 1) }
            is Array<*> -> value.take(MAX_LIST_ENTRIES).map { sanitizeValue(it, depth + 1) }
            else -> value.toString().take(MAX_STRING_LENGTH)
        }
    }
}
