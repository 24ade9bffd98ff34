/*
 * Looks for a visible top-level window whose title exactly equals the given text, then restores
 * it, raises it and asks for foreground focus. It returns false when not running on Windows or
 * when no window matches.
 */
package com.velvitix.windows.app

import com.sun.jna.Native
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinUser

object WindowsExistingInstanceActivator {
    fun activate(windowTitle: String): Boolean {
        if (!(System.getProperty("os.name") ?: "").startsWith("Windows", ignoreCase = true)) return false
        val user32 = User32.INSTANCE
        var target: WinDef.HWND? = null
        user32.EnumWindows(WinUser.WNDENUMPROC { window, _ ->
            if (user32.IsWindowVisible(window) && titleOf(user32, window) == windowTitle) {
                target = window
                // Returning false stops EnumWindows, so the first visible match in enumeration
                // order wins.
                false
            } else true
        }, null)
        val window = target ?: return false
        user32.ShowWindow(window, WinUser.SW_RESTORE)
        user32.BringWindowToTop(window)
        // Only the SetForegroundWindow result is reported; the results of ShowWindow and
        // BringWindowToTop are ignored.
        return user32.SetForegroundWindow(window)
    }

    private fun titleOf(user32: User32, window: WinDef.HWND): String {
        // GetWindowText cuts titles of 512 or more characters, so such windows can never match.
        val buffer = CharArray(512)
        user32.GetWindowText(window, buffer, buffer.size)
        return Native.toString(buffer)
    }
}
