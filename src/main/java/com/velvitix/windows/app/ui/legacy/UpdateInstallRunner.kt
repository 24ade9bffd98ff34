/*
 * Installs a release through the coordinator, showing download progress as a percentage label,
 * then acts on the outcome on the Swing event thread. When an exit is required, the window closes.
 * On failure, the label becomes a retry prompt and an error dialog shows the reason.
 */
package com.velvitix.windows.app.ui.legacy

import com.velvitix.windows.app.update.WindowsUpdateCoordinator
import com.velvitix.windows.app.update.WindowsUpdateInstallResult
import com.velvitix.windows.app.update.WindowsUpdateRelease
import javax.swing.JOptionPane
import javax.swing.SwingUtilities

internal suspend fun runInstallUpdate(
    coordinator: WindowsUpdateCoordinator,
    release: WindowsUpdateRelease,
    window: WindowsLegacyDesktopWindow,
) {
    // Percent is downloaded times 100 divided by total, clamped to 0..100. For example, 3 of 8
    // gives 37. A zero or negative total shows 0.
    val result = coordinator.install(release) { downloaded, total ->
        val percent = if (total > 0) ((downloaded * 100) / total).coerceIn(0, 100) else 0
        // Each progress callback posts its own label update, so the label changes only on the
        // event thread.
        SwingUtilities.invokeLater {
            window.homePanel.setUpdateProgress("下载 $percent%", false)
        }
    }
    SwingUtilities.invokeLater {
        when (result) {
            WindowsUpdateInstallResult.ExitRequired -> window.close()
            is WindowsUpdateInstallResult.Failed -> {
                window.homePanel.setUpdateProgress("重试更新", true)
                JOptionPane.showMessageDialog(
                    window.frame,
                    "更新失败：${result.reason}",
                    "应用更新",
                    JOptionPane.ERROR_MESSAGE,
                )
            }
        }
    }
}
