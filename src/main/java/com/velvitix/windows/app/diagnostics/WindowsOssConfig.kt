/*
 * Holds where diagnostic uploads go: the endpoint, bucket and key prefix.
 */
package com.velvitix.windows.app.diagnostics

internal data class WindowsOssConfig(
    val endpoint: String = "oss-cn-hangzhou.aliyuncs.com",
    val bucket: String = "client-diagnostics",
    val keyPrefix: String = "windows",
)
