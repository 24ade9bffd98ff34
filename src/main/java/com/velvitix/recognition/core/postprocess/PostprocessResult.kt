/*
 * Holds one postprocessing outcome, and every field has a default, so a bare result counts as a
 * success.
 */
package com.velvitix.recognition.core.postprocess

data class PostprocessResult(
    val displayPayload: DisplayPayload? = null,
    val events: List<Map<String, Any>> = emptyList(),
    val needsBlackScreenCheck: Boolean = false,
    val diagnostics: Map<String, Any> = emptyMap(),
    val errorCode: String? = null,
    val errorMessage: String? = null
) {
    /**
     * Only errorCode decides success, so a result with an errorMessage but no code still succeeds.
     */
    val succeeded: Boolean get() = errorCode == null
}
