/*
 * Asks the starter's expectedHandCountResolver for the request's count, possibly null.
 */
package com.velvitix.windows.app.runtime

internal suspend fun WindowsLiveRecognitionStarter.resolveExpectedHandCount(
    request: WindowsLiveRecognitionStartRequest,
): Int? = expectedHandCountResolver(request)
