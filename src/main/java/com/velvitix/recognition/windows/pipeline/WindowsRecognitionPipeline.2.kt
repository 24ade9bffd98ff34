package com.velvitix.recognition.windows.pipeline

private fun Map<String, Any?>.mapValue(
    key: String
): Map<String, Any?> {
    return nullableMapValue(key) ?: emptyMap()
}

@Suppress("UNCHECKED_CAST")
private fun Map<String, Any?>.nullableMapValue(
    key: String
): Map<String, Any?>? {
    // A missing or non-map value gives null. Keys of any type become strings, so keys with the
    // same text collapse and the last entry wins.
    val source = this[key] as? Map<Any?, Any?> ?: return null
    return source.entries.associate { entry ->
        entry.key.toString() to entry.value
    }
}

@Suppress("UNCHECKED_CAST")
private fun Map<String, Any?>.mapListValue(
    key: String
): List<Map<String, Any?>> {
    // A missing or non-list value gives an empty list, and elements that are not maps are dropped
    // instead of failing.
    return (this[key] as? List<Any?>).orEmpty().mapNotNull { value ->
        val source = value as? Map<Any?, Any?> ?: return@mapNotNull null
        source.entries.associate { entry ->
            entry.key.toString() to entry.value
        }
    }
}
