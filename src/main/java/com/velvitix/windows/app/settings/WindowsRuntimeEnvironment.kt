package com.velvitix.windows.app.settings

enum class WindowsRuntimeEnvironment(val wireValue: String, private val defaultBaseUrl: String) {
    PRODUCTION("production", "https://api.service.example"),
    TEST("test", "https://api-test.service.example");

    /**
     * The JVM property pokercopilot.windows.baseUrl, when set, points every environment at that
     * backend; otherwise each keeps its own.
     */
    val baseUrl: String
        get() = System.getProperty(WindowsBuildEnvironment.BASE_URL_PROPERTY) ?: defaultBaseUrl

    companion object {
        /**
         * Matches the trimmed wire value ignoring case; null or unknown input yields null.
         */
        fun parse(value: String?): WindowsRuntimeEnvironment? =
            entries.firstOrNull { it.wireValue.equals(value?.trim(), ignoreCase = true) }
    }
}
