/*
 * Turns app events into flat string maps and hands them to a payload sink, which the factory wires
 * to a log transport. The factory loads local settings first, resolves the environment from them,
 * and builds a session store and transport for that environment. WindowsSlsAnalytics merges each
 * event's properties over instance defaults, strips sensitive keys and null values, and promotes a
 * fixed list of fields to top-level columns. It also stores every remaining property as JSON. The
 * only mutable state is the current user id, which setAccount and clearAccount change and every
 * later event reads.
 */
package com.velvitix.windows.app.analytics

import com.velvitix.windows.app.WindowsJson
import com.velvitix.windows.app.credential.WindowsCredentialManagerStore
import com.velvitix.windows.app.diagnostics.WindowsBackendStsTokenProvider
import com.velvitix.windows.app.diagnostics.WindowsSlsConfig
import com.velvitix.windows.app.diagnostics.WindowsSlsLogTransport
import com.velvitix.windows.app.session.WindowsSessionStore
import com.velvitix.windows.app.settings.WindowsAppDirectories
import com.velvitix.windows.app.settings.WindowsBuildEnvironment
import com.velvitix.windows.app.settings.WindowsEnvironmentPolicy
import com.velvitix.windows.app.settings.WindowsLocalSettingsStore
import com.google.gson.Gson
import java.util.Locale
import java.util.UUID

/**
 * The steps run in dependency order: settings are loaded from the base root, the environment is
 * resolved from those settings, and the directories are then derived from that environment.
 */
fun createWindowsSlsAnalytics(): WindowsSlsAnalytics {
    val baseDirectories = WindowsAppDirectories.default()
    val localSettings = WindowsLocalSettingsStore(baseDirectories.root).load()
    val environmentPolicy = WindowsEnvironmentPolicy()
    val environment = environmentPolicy.resolve(localSettings)
    val directories = baseDirectories.forEnvironment(environment)
    // The session store is read twice. Its userId seeds the initial account once here, while the
    // token lambda calls load() each time the token provider invokes it.
    val sessionStore = WindowsSessionStore(
        root = directories.root,
        credentialStore = WindowsCredentialManagerStore(),
        environment = environment
    )
    // The project, logstore and topic are fixed for every environment; only the base URL, app
    // version and build type vary.
    val slsTransport = WindowsSlsLogTransport(
        stsTokenProvider = WindowsBackendStsTokenProvider(
            baseUrlProvider = { environment.baseUrl },
            tokenProvider = { sessionStore.load().token }
        ),
        environment = environment.wireValue,
        appVersion = WindowsBuildEnvironment.versionName,
        buildType = environmentPolicy.buildType,
        config = WindowsSlsConfig(
            project = "app-event-raw",
            logstore = "app_event_raw",
            topic = "windows_analytics"
        )
    )
    // The sink and closeAction are method references to the same transport, so close() on the
    // analytics shuts down the transport that receives its payloads. isDebug is true only when the
    // build type is exactly "debug".
    return WindowsSlsAnalytics(
        environment = environment.wireValue,
        isDebug = environmentPolicy.buildType == "debug",
        appVersion = WindowsBuildEnvironment.versionName,
        buildType = environmentPolicy.buildType,
        channel = localSettings.channel,
        initialUserId = sessionStore.load().userId,
        payloadSink = slsTransport::reportPayload,
        closeAction = slsTransport::close
    )
}

/**
 * The clock, event id, JSON encoder and app session id are constructor parameters. appSessionId is
 * generated once per instance, so every event from one instance shares it unless a property
 * overrides it.
 */
class WindowsSlsAnalytics(
    private val environment: String,
    private val isDebug: Boolean,
    private val appVersion: String,
    private val buildType: String,
    private val channel: String,
    initialUserId: String?,
    private val payloadSink: WindowsAnalyticsPayloadSink,
    private val closeAction: () -> Unit = {},
    private val gson: Gson = WindowsJson.default,
    private val clockMs: () -> Long = { System.currentTimeMillis() },
    private val eventIdProvider: () -> String = { UUID.randomUUID().toString() },
    private val appSessionId: String = UUID.randomUUID().toString(),
) : WindowsAnalytics {
    // Volatile lets an account change made on one thread be seen by track calls on another. A
    // blank initial id is stored as null.
    @Volatile
    private var currentUserId: String? = initialUserId?.takeIf { it.isNotBlank() }

    // A blank userId has the same effect as clearAccount.
    override fun setAccount(userId: String) {
        currentUserId = userId.takeIf { it.isNotBlank() }
    }

    override fun clearAccount() {
        currentUserId = null
    }

    // Events with a blank name are dropped silently, and nothing is sent.
    override fun track(eventName: String, properties: Map<String, Any?>) {
        if (eventName.isBlank()) return
        payloadSink.send(
            basePayload(
                eventType = "custom",
                eventName = eventName,
                properties = properties,
            ),
        )
    }

    // The purchase columns are written on top of the base payload. event.properties reach the
    // output only through basePayload, as overrides, promoted fields and properties_json.
    override fun trackPurchase(event: WindowsPurchaseAnalyticsEvent) {
        val payload = basePayload(
            eventType = "purchase",
            eventName = "purchase",
            properties = event.properties,
        ).toMutableMap()
        payload["order_id"] = event.orderId
        // The amount uses Double.toString, so 12.5 becomes "12.5" and 10 becomes "10.0".
        payload["pay_amount"] = event.payAmount.toString()
        payload["currency_type"] = event.currencyType
        payload["pay_type"] = event.payType
        payload["product_id"] = event.productId
        // A null or blank productName omits product_name. Likewise, the default empty failReason
        // omits fail_reason, so successful purchases carry no such key.
        event.productName?.takeIf { it.isNotBlank() }?.let { payload["product_name"] = it }
        payload["product_num"] = event.productNum.toString()
        payload["pay_status"] = event.payStatus.toString()
        event.failReason.takeIf { it.isNotBlank() }?.let { payload["fail_reason"] = it }
        payloadSink.send(payload)
    }

    override fun close() {
        closeAction()
    }

    // Builds the fields shared by every event type: identity, environment, device, promoted fields
    // and the JSON of all sanitized properties.
    private fun basePayload(
        eventType: String,
        eventName: String,
        properties: Map<String, Any?>,
    ): Map<String, String> {
        // Overrides are read from the sanitized map. A property set to null therefore falls back
        // to the instance default rather than blanking the field.
        val mergedProperties = sanitizeProperties(properties)
        // Values given in the event properties take precedence over the instance defaults.
        val payload = linkedMapOf(
            "sls_event_id" to eventIdProvider(),
            "event_schema_version" to "1",
            "event_time_ms" to clockMs().toString(),
            "platform" to "windows",
            "event_type" to eventType,
            "event_name" to eventName,
            "environment" to (mergedProperties["environment"]?.toString() ?: environment),
            "is_debug" to booleanAsIntString(mergedProperties["is_debug"], isDebug),
            "app_version" to (mergedProperties["app_version"]?.toString() ?: appVersion),
            "build_type" to (mergedProperties["build_type"]?.toString() ?: buildType),
            "channel" to (mergedProperties["channel"]?.toString() ?: channel),
        )
        // A property user_id wins over the current account. If that property is an empty string,
        // it is still chosen, then dropped as blank, so no user_id is sent even when an account is
        // set.
        payload.putIfNotBlank(
            "user_id",
            mergedProperties["user_id"]?.toString() ?: currentUserId,
        )
        // session_id and app_session_id both default to the instance's appSessionId, but each can
        // be overridden independently.
        payload.putIfNotBlank(
            "session_id",
            mergedProperties["session_id"]?.toString() ?: appSessionId,
        )
        payload.putIfNotBlank(
            "app_session_id",
            mergedProperties["app_session_id"]?.toString() ?: appSessionId,
        )
        payload.putIfNotBlank(
            "device_manufacturer",
            mergedProperties["device_manufacturer"]?.toString(),
        )
        payload.putIfNotBlank(
            "device_brand",
            mergedProperties["device_brand"]?.toString(),
        )
        // Without an override, device_model falls back to the JVM's os.arch system property.
        payload.putIfNotBlank(
            "device_model",
            mergedProperties["device_model"]?.toString() ?: System.getProperty("os.arch"),
        )
        payload.putIfNotBlank(
            "device_marketing_name",
            mergedProperties["device_marketing_name"]?.toString(),
        )
        payload.putIfNotBlank("rom_name", mergedProperties["rom_name"]?.toString())
        payload.putIfNotBlank("rom_version", mergedProperties["rom_version"]?.toString())
        // Unlike the optional keys, os_version is written on every event, as an empty string if
        // neither the property nor the system property is available.
        payload["os_version"] = mergedProperties["os_version"]?.toString()
            ?: System.getProperty("os.version")
            ?: ""
        // page_name has no blank check, so an empty page_name property is sent as an empty value.
        mergedProperties["page_name"]?.toString()?.let { payload["page_name"] = it }
        // duration_seconds is sent only when it is numeric. For example, 12 or "12" gives "12",
        // "1.5" gives "1.5", and "abc" omits the key.
        numericStringValue(mergedProperties["duration_seconds"])?.let {
            payload["duration_seconds"] = it
        }
        putPromotedObservabilityFields(payload, mergedProperties)
        // The JSON holds every sanitized property, including those already used as overrides or
        // promoted, so such values appear twice. Sensitive keys and nulls are absent.
        payload["properties_json"] = gson.toJson(mergedProperties)
        return payload
    }

    // Copies the first non-blank value among the input keys to the output key.
    private fun putPromotedObservabilityFields(
        target: MutableMap<String, String>,
        properties: Map<String, Any?>,
    ) {
        // The aliases are tried in list order, and the first non-blank value wins. For example,
        // {selection_id: "", selectionId: "a"} yields selection_id = "a". If no alias matches, the
        // output key is left out.
        PROMOTED_OBSERVABILITY_FIELDS.forEach { (outputKey, inputKeys) ->
            inputKeys.firstNotNullOfOrNull { key ->
                properties[key]?.toString()?.takeIf { it.isNotBlank() }
            }?.let { value ->
                target[outputKey] = value
            }
        }
    }

    // A null or blank value leaves any existing entry under the key unchanged.
    private fun MutableMap<String, String>.putIfNotBlank(key: String, value: String?) {
        if (!value.isNullOrBlank()) {
            put(key, value)
        }
    }

    // Drops null values and sensitive keys; non-primitive values are stored as strings.
    private fun sanitizeProperties(properties: Map<String, Any?>): Map<String, Any> {
        // mutableMapOf keeps insertion order, so the property order in properties_json follows the
        // caller's map.
        val sanitized = mutableMapOf<String, Any>()
        properties.forEach { (key, value) ->
            if (value == null || isSensitiveKey(key)) return@forEach
            sanitized[key] = value.toPropertyValue()
        }
        return sanitized
    }

    // Booleans, numbers and strings keep their types, so Gson writes them as JSON booleans,
    // numbers and strings. Anything else is stored as its toString, so listOf(1, 2) becomes "[1,
    // 2]".
    private fun Any.toPropertyValue(): Any {
        val booleanValue = (this as? Boolean)
        if (booleanValue != null) return booleanValue
        val numberValue = (this as? Number)
        if (numberValue != null) return numberValue
        val stringValue = (this as? String)
        if (stringValue != null) return stringValue
        return this.toString()
    }

    // Keys are trimmed, lowercased and have hyphens and spaces turned into underscores before
    // matching. For example, "Access-Token" matches the set, "refresh token" ends with _token, and
    // "contact_phone" ends with _phone.
    private fun isSensitiveKey(key: String): Boolean {
        val normalized = key.trim().lowercase(Locale.ROOT).replace('-', '_').replace(' ', '_')
        return normalized in SENSITIVE_KEYS ||
            normalized.endsWith("_token") ||
            normalized.endsWith("_phone")
    }

    // Numbers are truncated by toInt, so 0.5 becomes "0" and 2 becomes "1". Any string other than
    // "1" or "true" gives "0" instead of the default. Only absent or other-typed values use
    // defaultValue.
    private fun booleanAsIntString(value: Any?, defaultValue: Boolean): String {
        return when (value) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> value == "1" || value.equals("true", ignoreCase = true)
            else -> defaultValue
        }.let { if (it) "1" else "0" }
    }

    // Strings are tried as Long first and then as Double. So "007" becomes "7" and "1e3" becomes
    // "1000.0". Number types not listed, such as BigDecimal, give null.
    private fun numericStringValue(value: Any?): String? {
        return when (value) {
            is Byte, is Short, is Int, is Long, is Float, is Double -> value.toString()
            is String -> value.toLongOrNull()?.toString() ?: value.toDoubleOrNull()?.toString()
            else -> null
        }
    }

    private companion object {
        /**
         * These are exact names, matched after isSensitiveKey normalizes the key. They complement
         * the _token and _phone suffix checks.
         */
        val SENSITIVE_KEYS = setOf(
            "phone",
            "user_phone",
            "mobile",
            "mobile_phone",
            "sms_code",
            "verification_code",
            "token",
            "access_token",
            "auth_token",
            "security_token",
            "subscription_expire_time",
            "subscription_expiry_time",
        )

        /**
         * Each pair maps a top-level output column to its input aliases in priority order. The
         * list order also fixes the order in which the columns are appended to the payload.
         */
        val PROMOTED_OBSERVABILITY_FIELDS: List<Pair<String, List<String>>> = listOf(
            "version_code" to listOf("version_code", "versionCode"),
            "selection_id" to listOf("selection_id", "selectionId"),
            "selection_source" to listOf("selection_source", "selectionSource"),
            "selection_reason" to listOf("selection_reason", "selectionReason"),
            "model_source" to listOf("model_source", "modelSource"),
            "activation_mode" to listOf("activation_mode", "activationMode"),
            "package_id" to listOf("package_id", "packageId"),
            "package_version" to listOf("package_version", "packageVersion"),
            "package_digest" to listOf("package_digest", "packageDigest"),
            "route_key" to listOf("route_key", "routeKey"),
            "route_package_id" to listOf("route_package_id", "routePackageId"),
            "route_package_version" to listOf("route_package_version", "routePackageVersion"),
            "route_package_digest" to listOf("route_package_digest", "routePackageDigest"),
            "runtime_id" to listOf("runtime_id", "runtimeId"),
            "runtime_priority" to listOf("runtime_priority", "runtimePriority"),
            "processor_type" to listOf("processor_type", "processorType"),
            "framework" to listOf("framework"),
            "backend" to listOf("backend"),
            "precision" to listOf("precision"),
            "phase_id" to listOf("phase_id", "phaseId"),
            "benchmark_source" to listOf("benchmark_source", "benchmarkSource"),
            "publish_source" to listOf("publish_source", "publishSource"),
            "skip_reason" to listOf("skip_reason", "skipReason"),
            "blocked_reason" to listOf("blocked_reason", "blockedReason"),
            "wakeup_reason" to listOf("wakeup_reason", "wakeupReason"),
            "failure_reason" to listOf("failure_reason", "failureReason"),
            "result" to listOf("result"),
            "duration_ms" to listOf("duration_ms", "durationMs"),
            "window_duration_ms" to listOf("window_duration_ms"),
            "flush_reason" to listOf("flush_reason"),
            "frame_count" to listOf("frame_count"),
            "inference_count" to listOf("inference_count"),
            "inference_skipped_count" to listOf("inference_skipped_count"),
            "inference_failure_count" to listOf("inference_failure_count"),
            "dropped_frame_count" to listOf("dropped_frame_count"),
            "diagnostic_writer_drop_count" to listOf("diagnostic_writer_drop_count"),
            "hardware_profile_schema_version" to listOf("hardware_profile_schema_version"),
            "cpu_model" to listOf("cpu_model"),
            "cpu_arch" to listOf("cpu_arch"),
            "cpu_logical_cores" to listOf("cpu_logical_cores"),
            "physical_memory_gb" to listOf("physical_memory_gb"),
            "physical_memory_bucket" to listOf("physical_memory_bucket"),
            "gpu_primary_model" to listOf("gpu_primary_model"),
            "gpu_models" to listOf("gpu_models"),
            "gpu_count" to listOf("gpu_count"),
            "onnx_providers" to listOf("onnx_providers"),
            "use_gpu" to listOf("use_gpu"),
            "route_packed_320_provider" to listOf("route_packed_320_provider"),
            "route_packed_640_provider" to listOf("route_packed_640_provider"),
            "route_full_fallback_provider" to listOf("route_full_fallback_provider"),
            "pipeline_p50_ms" to listOf("pipeline_p50_ms"),
            "pipeline_p90_ms" to listOf("pipeline_p90_ms"),
            "pipeline_p95_ms" to listOf("pipeline_p95_ms"),
            "pipeline_max_ms" to listOf("pipeline_max_ms"),
            "model_p50_ms" to listOf("model_p50_ms"),
            "model_p90_ms" to listOf("model_p90_ms"),
            "model_p95_ms" to listOf("model_p95_ms"),
            "model_max_ms" to listOf("model_max_ms"),
            "inference_interval_p50_ms" to listOf("inference_interval_p50_ms"),
            "inference_interval_p90_ms" to listOf("inference_interval_p90_ms"),
            "inference_interval_p95_ms" to listOf("inference_interval_p95_ms"),
            "inference_interval_max_ms" to listOf("inference_interval_max_ms"),
            "candidate_count" to listOf("candidate_count", "candidateCount"),
            "attempt_index" to listOf("attempt_index", "attemptIndex"),
            "attempt_count" to listOf("attempt_count", "attemptCount"),
            "previous_runtime_id" to listOf("previous_runtime_id", "previousRuntimeId"),
            "next_runtime_id" to listOf("next_runtime_id", "nextRuntimeId"),
            "input_width" to listOf("input_width", "inputWidth"),
            "input_height" to listOf("input_height", "inputHeight"),
            "total_pss_kb" to listOf("total_pss_kb", "totalPssKb"),
            "java_heap_used_kb" to listOf("java_heap_used_kb", "javaHeapUsedKb"),
            "java_heap_max_kb" to listOf("java_heap_max_kb", "javaHeapMaxKb"),
            "native_heap_allocated_kb" to listOf("native_heap_allocated_kb", "nativeHeapAllocatedKb"),
            "graphics_pss_kb" to listOf("graphics_pss_kb", "graphicsPssKb"),
            "device_low_memory" to listOf("device_low_memory", "deviceLowMemory"),
            "memory_reason" to listOf("memory_reason", "memoryReason"),
            "pressure_trigger" to listOf("pressure_trigger", "pressureTrigger"),
            "recording_session_id" to listOf("recording_session_id", "recordingSessionId"),
            "diagnostic_session_id" to listOf("diagnostic_session_id", "diagnosticSessionId"),
            "diagnostic_segment_id" to listOf("diagnostic_segment_id", "diagnosticSegmentId"),
            "segment_reason" to listOf("segment_reason", "segmentReason"),
            "route_total_count" to listOf("route_total_count", "routeTotalCount"),
            "route_packed_320_count" to listOf("route_packed_320_count", "routePacked320Count"),
            "route_packed_640_count" to listOf("route_packed_640_count", "routePacked640Count"),
            "route_full_fallback_count" to listOf("route_full_fallback_count", "routeFullFallbackCount"),
            "route_packed_320_ratio" to listOf("route_packed_320_ratio", "routePacked320Ratio"),
            "route_packed_640_ratio" to listOf("route_packed_640_ratio", "routePacked640Ratio"),
            "route_full_fallback_ratio" to listOf("route_full_fallback_ratio", "routeFullFallbackRatio"),
        )
    }
}
