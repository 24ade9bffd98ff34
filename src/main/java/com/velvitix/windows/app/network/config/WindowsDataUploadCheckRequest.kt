package com.velvitix.windows.app.network.config

import com.google.gson.annotations.SerializedName

/**
 * 数据上传检查请求。
 */
data class WindowsDataUploadCheckRequest(
    val game: String,
    val mode: String,
    @SerializedName("player_num")
    val playerNum: Int,
)
