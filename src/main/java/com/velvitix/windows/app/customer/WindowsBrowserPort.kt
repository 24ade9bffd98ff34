/*
 * Port for opening a URI outside the app; returns whether it succeeded.
 */
package com.velvitix.windows.app.customer

import java.net.URI

interface WindowsBrowserPort {
    fun open(uri: URI): Boolean
}
