package com.velvitix.windows.app.network.config

import com.google.gson.annotations.SerializedName

/**
 * 数据上传配置（兼容不同字段命名）
 */
data class WindowsDataUploadConfig(
    // 支持 enabled 或 enable 两种字段名
    @SerializedName(value = "enabled", alternate = ["enable"])
    val enabled: Boolean = false,

    // 支持 config_id 或 configId 两种字段名
    @SerializedName(value = "config_id", alternate = ["configId"])
    val configId: Int = 0,

    // 支持 is_global 或 isGlobal 两种字段名
    @SerializedName(value = "is_global", alternate = ["isGlobal"])
    val isGlobal: Boolean? = null,

    // 游戏名称
    val game: String? = null,

    // 模式
    val mode: String? = null,

    // 玩家数量（支持 player_num 或 playerNum）
    @SerializedName(value = "player_num", alternate = ["playerNum"])
    val playerNum: Int? = null,
)
