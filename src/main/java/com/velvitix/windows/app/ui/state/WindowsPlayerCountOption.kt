/*
 * Player count option whose label and badge are computed once from count.
 */
package com.velvitix.windows.app.ui.state

data class WindowsPlayerCountOption(
    val count: Int
) {
    val label: String = "${count}人"
    /**
     * The range is inclusive, so 4, 5 and 6 get "SVIP" while 3 or 7 get null.
     */
    val badge: String? = if (count in 4..6) "SVIP" else null
}
