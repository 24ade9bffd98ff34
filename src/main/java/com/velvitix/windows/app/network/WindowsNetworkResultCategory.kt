/*
 * Outcome classes for a network call; TRANSPORT is not produced by the envelope decoder.
 */
package com.velvitix.windows.app.network

enum class WindowsNetworkResultCategory {
    SUCCESS,
    TRANSPORT,
    PROTOCOL,
    BUSINESS,
    AUTH
}
