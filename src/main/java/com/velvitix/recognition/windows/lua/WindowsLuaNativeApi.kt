/*
 * Bridges native Lua code back to the JVM through static callbacks: one forwards native log lines
 * to a shared sink, the other answers OCR keyword requests. The frame and processor for OCR are
 * bound per thread by withOcrContext. A callback therefore finds them only when it runs inside
 * that block on the same thread. init installs the sink and zeroes the OCR call counter.
 */
package com.velvitix.recognition.windows.lua

import com.velvitix.recognition.windows.frame.FrameImage
import com.velvitix.recognition.windows.ocr.WindowsLuaOcrProcessor
import kotlin.jvm.JvmStatic

object WindowsLuaNativeApi {
    @Volatile
    private var logSink: WindowsLuaLogSink? = null

    @Volatile
    var ocrCallCount: Int = 0
        private set

    /**
     * Thread-local so executions on different threads each see their own frame and processor.
     */
    private val ocrContext = ThreadLocal<OcrContext>()

    fun init(logSink: WindowsLuaLogSink?) {
        this.logSink = logSink
        ocrCallCount = 0
    }

    fun isOcrAvailable(): Boolean {
        return ocrContext.get()?.processor?.isAvailable == true
    }

    fun <T> withOcrContext(
        frame: FrameImage,
        processor: WindowsLuaOcrProcessor,
        block: () -> T
    ): T {
        val previous = ocrContext.get()
        ocrContext.set(OcrContext(frame = frame, processor = processor))
        try {
            return block()
        } finally {
            // Restores the outer context instead of clearing it, so nested calls leave the
            // enclosing block's frame in place. Removing it on the outermost exit keeps no entry
            // lingering on the thread.
            if (previous == null) {
                ocrContext.remove()
            } else {
                ocrContext.set(previous)
            }
        }
    }

    @JvmStatic
    fun onNativeLog(level: String, message: String) {
        logSink?.appendLuaLog(
            timestampMs = System.currentTimeMillis(),
            level = level,
            source = "windows_native",
            message = message
        )
    }

    @JvmStatic
    fun onNativePerformOcr(keywords: Array<String>, region: FloatArray?): Boolean {
        // Counted before any check, so unavailable or empty-keyword requests are counted too. The
        // lock stops concurrent increments from being lost, because @Volatile alone does not make
        // += atomic.
        synchronized(this) { ocrCallCount += 1 }
        val context = ocrContext.get()
        // Returns false without calling the processor in three cases: no context is bound on this
        // thread, the processor reports unavailable, or keywords is empty.
        if (context == null || !context.processor.isAvailable || keywords.isEmpty()) {
            logSink?.appendLuaLog(
                timestampMs = System.currentTimeMillis(),
                level = "warning",
                source = "windows_native",
                message = "native.perform_ocr unavailable on Windows keywords=${keywords.joinToString("|")}"
            )
            return false
        }
        // Any OCR failure is reported to Lua as "no keyword found".
        return try {
            context.processor.containsAnyKeyword(
                frame = context.frame,
                keywords = keywords.toList(),
                region = region
            )
        } catch (_: Throwable) {
            false
        }
    }

    private data class OcrContext(
        val frame: FrameImage,
        val processor: WindowsLuaOcrProcessor
    )
}
