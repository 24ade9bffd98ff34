/*
 * Lets any caller hand off anomaly events to collectors through one shared buffered channel.
 */
package com.velvitix.windows.app.session

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

object WindowsSessionAnomalyEvents {
    private val channel = Channel<WindowsSessionAnomalyEvent>(Channel.BUFFERED)
    val events: Flow<WindowsSessionAnomalyEvent> = channel.receiveAsFlow()
    /**
     * trySend never suspends, so once the buffer is full the event is silently dropped.
     */
    fun send(event: WindowsSessionAnomalyEvent) { channel.trySend(event) }
}
