/*
 * Holds two shared Gson instances, one keeping field names and one writing them as
 * lower_case_with_underscores; both refuse Unsafe-based instantiation.
 */
package com.velvitix.windows.app

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder

object WindowsJson {
    val default: Gson = GsonBuilder().disableJdkUnsafe().create()
    val network: Gson = GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .disableJdkUnsafe()
        .create()
}
