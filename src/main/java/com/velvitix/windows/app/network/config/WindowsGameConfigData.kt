package com.velvitix.windows.app.network.config

import com.google.gson.annotations.SerializedName

/**
 * 游戏配置数据
 */
data class WindowsGameConfigData(
    @SerializedName("game_preset_configs")
    val gamePresetConfigs: List<WindowsGamePresetConfig>? = null,

    // 全局默认的预期手牌数
    @SerializedName("expected_hand_count")
    val expectedHandCount: Int? = null
)
