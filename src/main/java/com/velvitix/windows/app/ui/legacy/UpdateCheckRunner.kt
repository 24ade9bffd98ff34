/*
 * Runs an update check in the calling coroutine, then handles the result on the Swing event
 * thread. An available release is stored on the window and offered to the user. No release, up to
 * date and failure show a message only when the check was started interactively.
 */
package com.velvitix.windows.app.ui.legacy

import com.velvitix.windows.app.update.WindowsUpdateCheckResult
import com.velvitix.windows.app.update.WindowsUpdateCoordinator
import javax.swing.JOptionPane
import javax.swing.SwingUtilities

internal suspend fun runCheckForUpdates(
    coordinator: WindowsUpdateCoordinator,
    window: WindowsLegacyDesktopWindow,
    interactive: Boolean,
) {
    val result = coordinator.check()
    SwingUtilities.invokeLater {
        // The progress label is reset before any branch, so it is restored whatever the result.
        window.homePanel.setUpdateProgress("检查更新", true)
        when (result) {
            WindowsUpdateCheckResult.NoRelease,
            is WindowsUpdateCheckResult.UpToDate,
            -> {
                if (interactive) {
                    JOptionPane.showMessageDialog(
                        window.frame,
                        "当前已是最新版本",
                        "检查更新",
                        JOptionPane.INFORMATION_MESSAGE,
                    )
                }
            }

            is WindowsUpdateCheckResult.Available -> {
                // The release and its required flag are kept on the window before prompting, so
                // they stay available after the prompt.
                window.pendingUpdateRelease = result.release
                window.pendingUpdateRequired = result.required
                window.promptUpdate(result.release, result.required)
            }

            is WindowsUpdateCheckResult.Failed -> {
                if (interactive) {
                    JOptionPane.showMessageDialog(
                        window.frame,
                        "检查失败：${result.reason}",
                        "检查更新",
                        JOptionPane.ERROR_MESSAGE,
                    )
                }
            }
        }
    }
}
