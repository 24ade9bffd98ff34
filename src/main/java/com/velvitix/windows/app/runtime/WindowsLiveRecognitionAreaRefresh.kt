/*
 * Runs the starter's areaConfigRefresh, suspending until it finishes.
 */
package com.velvitix.windows.app.runtime

internal suspend fun WindowsLiveRecognitionStarter.runAreaConfigRefresh() {
    areaConfigRefresh()
}
