package com.velvitix.windows.app.runtime

import com.velvitix.recognition.windows.capture.WindowsCaptureErrorCode
import com.velvitix.recognition.windows.preprocess.WindowsRecognitionGameContext

private const val MAX_CAUSE_DEPTH = 16

/**
 * The key must open the message or follow whitespace, and its value runs to the next whitespace.
 * For example, "stage=init hresult=0x1" gives two fields.
 */
private val NATIVE_DIAGNOSTIC_FIELD = Regex("""(?:^|\s)(stage|hresult|reason)=([^\s]+)""")

private val RESOURCE_EXHAUSTION_HINTS = listOf(
    "outofmemory",
    "out of memory",
    "failed to allocate memory",
    "bad allocation",
    "bfcarena",
    "arena exhausted"
)

internal fun WindowsLiveRecognitionStartRequest.toRecognitionGameContext(): WindowsRecognitionGameContext {
    return WindowsRecognitionGameContext(
        gameName = gameName,
        gameMode = gameMode,
        playerCount = playerCount,
        deckCount = deckCount,
        preprocessFps = preprocessFps
    )
}

internal fun WindowsCaptureErrorCode.isTemporaryVisibilityFailure(): Boolean {
    return this == WindowsCaptureErrorCode.WINDOW_OCCLUDED ||
        this == WindowsCaptureErrorCode.WINDOW_MINIMIZED
}

internal fun Throwable.isHandledRuntimeFailure(): Boolean {
    // Checked exceptions and any Error other than OutOfMemoryError return false.
    return this is RuntimeException || this is OutOfMemoryError
}

internal fun Throwable.userFacingMessage(): String {
    return if (isResourceExhausted()) {
        "系统可用内存不足，无法启动识别，请关闭占用内存较高的应用后重试"
    } else {
        message ?: javaClass.simpleName
    }
}

internal fun Throwable.diagnosticProperties(): Map<String, Any?> {
    val causes = causeChain()
    val root = causes.last()
    val messages = causes.mapNotNull { it.message }
    // Only the first message naming any key is parsed. Keys in later messages are ignored.
    val nativeMessage = messages.firstOrNull {
        it.contains("stage=") || it.contains("hresult=") || it.contains("reason=")
    }
    val native = nativeMessage
        ?.let { NATIVE_DIAGNOSTIC_FIELD.findAll(it).associate { match ->
            match.groupValues[1] to match.groupValues[2].take(100)
        } }
        .orEmpty()
    return buildMap {
        put("resource_exhausted", isResourceExhausted())
        put("root_error_type", root.javaClass.simpleName)
        put("root_message", (root.message ?: root.javaClass.simpleName).take(500))
        native["stage"]?.let { put("native_stage", it) }
        native["hresult"]?.let { put("native_hresult", it) }
        native["reason"]?.let { put("native_reason", it) }
    }
}

private fun Throwable.isResourceExhausted(): Boolean {
    if (this is OutOfMemoryError) {
        return true
    }
    // Messages are lowercased, so hint matching ignores case. A null message matches nothing.
    return causeChain().any { throwable ->
        val normalized = (throwable.message ?: "").lowercase()
        RESOURCE_EXHAUSTION_HINTS.any { normalized.contains(it) }
    }
}

/**
 * Begins with the receiver itself, so the list is never empty and last() is the deepest cause
 * reached.
 */
private fun Throwable.causeChain(): List<Throwable> {
    val causes = ArrayList<Throwable>(4)
    var current: Throwable? = this
    // Stops after MAX_CAUSE_DEPTH entries or when a cause repeats, so a cyclic cause chain cannot
    // loop forever.
    while (current != null && causes.size < MAX_CAUSE_DEPTH && current !in causes) {
        causes.add(current)
        current = current.cause
    }
    return causes
}
