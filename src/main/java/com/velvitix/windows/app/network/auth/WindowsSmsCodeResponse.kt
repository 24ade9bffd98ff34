/*
 * Holds one text field, which Gson maps to the JSON key message by its field name.
 */
package com.velvitix.windows.app.network.auth

data class WindowsSmsCodeResponse(
    val message: String
)
