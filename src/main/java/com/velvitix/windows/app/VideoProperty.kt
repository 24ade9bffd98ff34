/*
 * Defines two module-internal video property keys: name and driver version.
 */
package com.velvitix.windows.app

internal enum class VideoProperty {
    NAME,
    DRIVERVERSION,
}
