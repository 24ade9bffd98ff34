/*
 * Sealed exception hierarchy whose one subtype marks a request that could not be built.
 */
package com.velvitix.windows.app.network

sealed class WindowsNetworkError(message: String, cause: Throwable? = null) : RuntimeException(message, cause) {
    class RequestBuildFailed(message: String, cause: Throwable? = null) : WindowsNetworkError(message, cause)
}
