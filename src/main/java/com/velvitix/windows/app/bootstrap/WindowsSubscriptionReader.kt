package com.velvitix.windows.app.bootstrap

import com.velvitix.windows.app.network.subscription.WindowsUserSubscription

/**
 * 读取当前 Windows 用户订阅快照的窄接口。
 */
interface WindowsSubscriptionReader {
    /**
     * 读取当前可用的用户订阅快照。
     *
     * @return 当前用户订阅；未拿到时返回 null。
     */
    suspend fun currentSubscription(): WindowsUserSubscription?
}
