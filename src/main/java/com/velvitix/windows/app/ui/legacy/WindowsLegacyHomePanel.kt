package com.velvitix.windows.app.ui.legacy

/**
 * Swing renders this HTML as the bold name above the count.
 */
fun cardCountButtonText(displayName: String, count: Int): String =
    "<html><center><b>$displayName</b><br><font color=\"#FFE395\">× $count</font></center></html>"
