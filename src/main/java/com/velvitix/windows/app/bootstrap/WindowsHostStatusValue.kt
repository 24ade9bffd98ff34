package com.velvitix.windows.app.bootstrap

/**
 * 宿主状态值：稳定状态码与可选的详情说明。
 *
 * @param code 状态码。
 * @param detail 可选的详情或原因。
 */
data class WindowsHostStatusValue(
    val code: String,
    val detail: String? = null,
)
