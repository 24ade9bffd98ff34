package com.velvitix.windows.app.network.config

/**
 * 模糊搜索响应
 */
data class WindowsFuzzySearchResponse(
    val query: String = "",
    val results: List<String> = emptyList()
)
