package com.velvitix.windows.app.diagnostics

/**
 * Local policy deciding which diagnostics events are recorded and uploaded, and at which level.
 */
object WindowsLogPolicy {

    private val HIGH_FREQUENCY_HAPPY_PATH_EVENTS = setOf(
        "windows_frame_processed",
    )

    /**
     * Returns whether an event should be recorded. High-frequency happy-path events and frames dropped
     * because of cadence skipping are not recorded.
     *
     * @param name the event name.
     * @param properties the event properties.
     */
    fun shouldRecord(
        name: String,
        properties: Map<String, *> = emptyMap<String, Any?>(),
    ): Boolean {
        // These events are never recorded, so shouldUpload also rejects them at every level.
        if (name in HIGH_FREQUENCY_HAPPY_PATH_EVENTS) return false
        // Only cadence-skipped drops are suppressed, matched case-insensitively; a missing
        // drop_reason keeps the event.
        if (name == "windows_frame_dropped" &&
            properties["drop_reason"]?.toString().equals("CADENCE_SKIPPED", ignoreCase = true)
        ) {
            return false
        }
        return true
    }

    /**
     * Returns whether an event should be uploaded: it must be recordable and at least [WindowsLogLevel.INFO].
     *
     * @param level the event level.
     * @param name the event name.
     * @param properties the event properties.
     */
    fun shouldUpload(
        level: WindowsLogLevel,
        name: String,
        properties: Map<String, *> = emptyMap<String, Any?>(),
    ): Boolean = shouldRecord(name, properties) && level >= WindowsLogLevel.INFO

    /**
     * Returns the severity for one recognition diagnostics event, based on its name and result category.
     *
     * @param name the event name.
     * @param properties the event properties.
     */
    fun recognitionLevel(
        name: String,
        properties: Map<String, Any?>,
    ): WindowsLogLevel {
        val resultCategory = properties["result_category"]?.toString()?.lowercase()
        return when {
            // Name checks come first, so a failed or error event is ERROR even with a success
            // category.
            name.endsWith("_failed") || name.contains("_error") -> WindowsLogLevel.ERROR
            // A missing result_category counts as non-success and yields WARN.
            name == "windows_network_complete" && resultCategory != "success" -> WindowsLogLevel.WARN
            // The path must equal this templated string exactly; a match drops to DEBUG, which
            // shouldUpload rejects.
            name == "windows_network_complete" && resultCategory == "success" &&
                properties["request_path"] == "/api/v1/payment/wechat/native/orders/{id}" -> WindowsLogLevel.DEBUG
            else -> WindowsLogLevel.INFO
        }
    }
}
