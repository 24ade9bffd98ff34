package com.velvitix.windows.app.network.config

import com.google.gson.annotations.SerializedName

/**
 * 游戏预设配置
 */
data class WindowsGamePresetConfig(
    // 平台关键词（可选）
    @SerializedName("platform_keywords")
    val platformKeywords: List<String>? = null,

    // 模式关键词
    @SerializedName("mode_keywords")
    val modeKeywords: List<String> = emptyList(),

    // 牌组数
    @SerializedName("deck_count")
    val deckCount: Int? = null,

    // 玩家数量
    @SerializedName("player_count")
    val playerCount: Int? = null,

    // 初始发牌数量
    @SerializedName("initial_card_counts")
    val initialCardCounts: Map<String, Int>? = null,

    // 预期手牌数
    @SerializedName("expected_hand_count")
    val expectedHandCount: Int? = null
)
