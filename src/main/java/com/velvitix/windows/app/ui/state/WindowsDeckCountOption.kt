/*
 * Pairs a deck count with a display label built from it.
 */
package com.velvitix.windows.app.ui.state

data class WindowsDeckCountOption(
    val count: Int,
) {
    /**
     * Set once at construction; count 2 gives "2副".
     */
    val label: String = "${count}副"
}
