package com.velvitix.windows.app.settings

enum class WindowsRuntimeEnvironment(val wireValue: String, val baseUrl: String) {
    PRODUCTION("production", "https://api.service.example"),
    TEST("test", "https://api-test.service.example");

    companion object {
        /**
         * Matches the trimmed wire value ignoring case; null or unknown input yields null.
         */
        fun parse(value: String?): WindowsRuntimeEnvironment? =
            entries.firstOrNull { it.wireValue.equals(value?.trim(), ignoreCase = true) }
    }
}
