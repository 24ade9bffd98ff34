/*
 * Checks how WindowsWindowBoundsPolicy keeps or replaces saved window bounds, given a list of
 * screen work areas whose first entry acts as the primary one.
 */
package com.velvitix.windows.app.ui.window

import kotlin.test.Test
import kotlin.test.assertEquals

class WindowsWindowBoundsPolicyTest {
    private val policy = WindowsWindowBoundsPolicy()
    private val primary = WindowsScreenWorkArea(0, 0, 1920, 1040)
    private val second = WindowsScreenWorkArea(1920, 0, 1280, 984)

    @Test
    fun `saved bounds are kept only while visible on a screen`() {
        val onSecond = WindowsWindowBounds(2000, 100, 1000, 700)
        assertEquals(onSecond, policy.resolve(onSecond, listOf(primary, second)))
        // The default is 1280x820, centred on the primary area: (1920 - 1280) / 2 = 320 and (1040
        // - 820) / 2 = 110. Null bounds get it even when two screens are present.
        val centred = WindowsWindowBounds(320, 110, 1280, 820)
        // The second screen is gone, the title strip is above the screen, or the size is empty.
        assertEquals(centred, policy.resolve(onSecond, listOf(primary)))
        assertEquals(centred, policy.resolve(WindowsWindowBounds(100, -200, 1000, 700), listOf(primary)))
        assertEquals(centred, policy.resolve(WindowsWindowBounds(100, 100, 0, 0), listOf(primary)))
        assertEquals(centred, policy.resolve(null, listOf(primary, second)))
    }

    @Test
    fun `the default window fits a small primary work area`() {
        val small = WindowsScreenWorkArea(-1024, 40, 1024, 728)
        // A primary area smaller than 1280x820 gets a window that fills it exactly, including its
        // negative x origin.
        assertEquals(WindowsWindowBounds(-1024, 40, 1024, 728), policy.resolve(null, listOf(small, primary)))
    }
}
