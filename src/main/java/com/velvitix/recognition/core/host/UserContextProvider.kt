/*
 * Contract through which the host supplies the current RecognitionUserContext on each request.
 */
package com.velvitix.recognition.core.host

interface UserContextProvider {
    fun currentUserContext(): RecognitionUserContext
}
