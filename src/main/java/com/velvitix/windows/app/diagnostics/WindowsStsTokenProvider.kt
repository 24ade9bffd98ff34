/*
 * Supplies a WindowsStsToken, with one token returned per fetch call.
 */
package com.velvitix.windows.app.diagnostics

internal interface WindowsStsTokenProvider {
    fun fetch(): WindowsStsToken
}
