/*
 * Reads Windows event log records newest first through the Wevtapi bindings and turns each
 * rendered XML into a record with a caller-supplied parser. Reading stops at maxEvents. Events
 * arrive in batches of up to eight handles. Each handle is closed whether parsing succeeds, fails
 * or returns null, and the query handle is closed at the end.
 */
package com.velvitix.windows.app.diagnostics

import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WevtapiUtil
import com.sun.jna.platform.win32.Wevtapi
import com.sun.jna.platform.win32.WinError
import com.sun.jna.platform.win32.Winevt
import com.sun.jna.ptr.IntByReference

private const val EVENT_BATCH_SIZE = 8

/**
 * Returns an empty list when the query cannot be opened or maxEvents is zero or less. Null parser
 * results are skipped and do not count toward maxEvents.
 */
internal fun queryWindowsEvents(
    channel: String,
    expression: String,
    maxEvents: Int,
    parseEvent: (xml: String) -> WindowsSystemEventRecord?,
): List<WindowsSystemEventRecord> {
    val evtApi = Wevtapi.INSTANCE
    // Newest events first.
    val query = evtApi.EvtQuery(
        null,
        channel,
        expression,
        Winevt.EVT_QUERY_FLAGS.EvtQueryChannelPath or Winevt.EVT_QUERY_FLAGS.EvtQueryReverseDirection,
    ) ?: return emptyList()
    val events = mutableListOf<WindowsSystemEventRecord>()
    try {
        while (events.size < maxEvents) {
            val batch = Array(EVENT_BATCH_SIZE) { Winevt.EVT_HANDLE() }
            val returned = IntByReference()
            // Any EvtNext failure, including running out of items, ends reading with the events
            // gathered so far.
            val next = evtApi.EvtNext(query, batch.size, batch, 0, 0, returned)
            if (!next) {
                val error = Kernel32.INSTANCE.GetLastError()
                if (error == WinError.ERROR_NO_MORE_ITEMS) break
                break
            }
            for (index in 0 until returned.value) {
                val handle = batch[index]
                try {
                    val bufferUsed = IntByReference()
                    val rendered = WevtapiUtil.EvtRender(
                        null,
                        handle,
                        Winevt.EVT_RENDER_FLAGS.EvtRenderEventXml,
                        bufferUsed,
                    ).getWideString(0L)
                    parseEvent(rendered)?.let(events::add)
                } catch (e: Throwable) {
                    // Later handles in this batch will not be reached, so they are closed before
                    // the exception leaves, just as at the maxEvents exit below.
                    for (rest in index + 1 until returned.value) evtApi.EvtClose(batch[rest])
                    throw e
                } finally {
                    evtApi.EvtClose(handle)
                }
                if (events.size >= maxEvents) {
                    for (rest in index + 1 until returned.value) evtApi.EvtClose(batch[rest])
                    break
                }
            }
        }
    } finally {
        evtApi.EvtClose(query)
    }
    return events
}
