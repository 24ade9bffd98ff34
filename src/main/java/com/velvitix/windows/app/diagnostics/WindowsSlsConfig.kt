/*
 * Holds the endpoint, project, logstore, topic and source that name where diagnostics logs go.
 * Every field has a default.
 */
package com.velvitix.windows.app.diagnostics

internal data class WindowsSlsConfig(
    val endpoint: String = "cn-hangzhou.log.aliyuncs.com",
    val project: String = "aliyun-fc-cn-hangzhou-00000000-0000-0000-0000-000000000000",
    val logstore: String = "client-log",
    val topic: String = "client_log",
    val source: String = "windows_client",
)
