/*
 * Lists the outcomes of a recording start check; READY has a null message, so callers must
 * null-check message before showing it.
 */
package com.velvitix.windows.app.ui.controller

enum class WindowsRecordingStartResult(val message: String?) {
    READY(null),
    MISSING_GAME_PLATFORM("请先选择游戏平台"),
    NEED_LOGIN("请先登录"),
    NEED_VIP("2-3 人模式需要 VIP 会员"),
    NEED_SVIP("4-6 人模式需要 SVIP 会员"),
    MEMBERSHIP_EXPIRED("您的会员已到期，续费后可继续使用记牌功能。"),
    MEMBERSHIP_UNVERIFIED("暂时无法验证会员状态，请检查网络后重试"),
    PLAYER_COUNT_UNSUPPORTED("当前人数暂不支持"),
    CONFIG_UNAVAILABLE("配置暂不可用，请稍后再试"),
    WINDOW_NOT_SELECTED("请选择要记牌的游戏窗口"),
}
