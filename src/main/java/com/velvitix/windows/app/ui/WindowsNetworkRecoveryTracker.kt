package com.velvitix.windows.app.ui

class WindowsNetworkRecoveryTracker(
    initiallyAvailable: Boolean,
) {
    private var wasAvailable = initiallyAvailable

    /** Returns true only when the network changes from unavailable to available. */
    fun update(available: Boolean): Boolean {
        val shouldRecover = !wasAvailable && available
        // This is stored on every call, so a run of true values reports recovery only once.
        wasAvailable = available
        return shouldRecover
    }
}
