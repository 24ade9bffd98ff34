/*
 * Classifies the JSON kind of an envelope's data field; absent data is NULL.
 */
package com.velvitix.windows.app.network

enum class WindowsJsonDataShape {
    NULL, OBJECT, ARRAY, STRING, NUMBER, BOOLEAN
}
