/*
 * Contract through which the host supplies its app version name, version code and build type.
 */
package com.velvitix.recognition.core.host

interface AppVersionProvider {
    fun versionName(): String
    fun versionCode(): Long
    fun buildType(): String
}
