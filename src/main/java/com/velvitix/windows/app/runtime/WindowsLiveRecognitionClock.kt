/*
 * Wall-clock time source in milliseconds since the Unix epoch.
 */
package com.velvitix.windows.app.runtime

internal val WindowsLiveRecognitionClock: () -> Long = { System.currentTimeMillis() }
