/*
 * Holds one build's product id, version name and code, optional channel, and build type.
 */
package com.velvitix.windows.app.host

data class WindowsProductIdentity(val productId: String, val versionName: String, val versionCode: Long, val channel: String?, val buildType: String)
