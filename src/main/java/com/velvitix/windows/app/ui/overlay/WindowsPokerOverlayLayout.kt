/*
 * Fixes the overlay's sizes in dp and splits a content width into two panels around a fixed
 * divider.
 */
package com.velvitix.windows.app.ui.overlay

object WindowsPokerOverlayLayout {
    const val COLLAPSED_WIDTH_DP = 252
    const val COLLAPSED_HEIGHT_DP = 36
    const val STATUS_WIDTH_DP = 520
    const val STATUS_HEIGHT_DP = 58
    const val WAITING_STATUS_WIDTH_DP = 780
    const val WAITING_STATUS_HEIGHT_DP = 87
    const val DATA_HEIGHT_DP = 108
    const val TITLE_BAR_HEIGHT_DP = 36
    /**
     * The expanded height is the title bar plus the data area: 36 + 108 = 144 dp.
     */
    const val EXPANDED_GAMING_HEIGHT_DP = TITLE_BAR_HEIGHT_DP + DATA_HEIGHT_DP
    const val EXPANDED_GAMING_WIDTH_DP = 1_655
    const val CONTENT_DIVIDER_WIDTH_DP = 8

    fun splitContentWidth(contentWidth: Int): Pair<Int, Int> {
        // A width narrower than the 8 dp divider fails with IllegalArgumentException.
        require(contentWidth >= CONTENT_DIVIDER_WIDTH_DP)
        // Integer division sends any odd remainder to the right panel: a width of 101 gives 46 and
        // 47.
        val panelWidth = (contentWidth - CONTENT_DIVIDER_WIDTH_DP) / 2
        return panelWidth to contentWidth - CONTENT_DIVIDER_WIDTH_DP - panelWidth
    }
}
