/*
 * Collects the host's CPU, memory, GPU and per-route inference provider details into flat
 * key/value maps for diagnostics. snapshot reads the Windows registry and the JVM management bean,
 * picks a primary GPU, and hands plain values to build, which normalizes strings, caps the GPU
 * list, buckets memory and summarizes providers from the caller's route diagnostics.
 * resourceSnapshot reads current physical and heap memory and passes them to
 * buildResourceSnapshot, which converts to mebibytes and derives memory pressure. Every failed
 * lookup becomes null, and null entries are removed from both result maps.
 */
package com.velvitix.windows.app.runtime

import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import java.lang.management.ManagementFactory
import java.util.Locale
import kotlin.math.roundToLong

object WindowsInferenceHardwareProfile {
    private const val CPU_KEY = "HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0"
    private const val CPU_VALUE = "ProcessorNameString"
    private const val WIN_SAT_KEY = "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\WinSAT"
    private const val PRIMARY_ADAPTER_VALUE = "PrimaryAdapterString"
    private const val VIDEO_ROOT_KEY = "SYSTEM\\CurrentControlSet\\Control\\Video"
    private const val DRIVER_DESC_VALUE = "DriverDesc"
    /**
     * Kept as a Double so the GiB division in build keeps its fraction until rounding.
     */
    private const val BYTES_PER_GIB = 1_073_741_824.0
    private const val BYTES_PER_MIB = 1024L * 1024L
    private const val MAX_GPU_MODELS = 6
    private const val MAX_FIELD_LENGTH = 200
    /**
     * Only lowercase letters pass, so a route named "Tts-Main" becomes the key fragment
     * "_ts__ain".
     */
    private val NON_FIELD_CHARACTER = Regex("""[^a-z0-9_]""")
    /**
     * Matched as case-insensitive substrings, and only when WinSAT gives no primary adapter.
     */
    private val VIRTUAL_GPU_HINTS =
        listOf("virtual", "remote", "idd", "basic display")

    fun snapshot(runtimeDiagnostics: Map<String, Any?>): Map<String, Any?> {
        val gpuModels = gpuModels()
        // Prefer the WinSAT primary adapter, else the first adapter that does not look virtual.
        val primaryGpu = registryString(WIN_SAT_KEY, PRIMARY_ADAPTER_VALUE)
            ?: gpuModels.firstOrNull { model ->
                VIRTUAL_GPU_HINTS.none { hint -> model.contains(hint, ignoreCase = true) }
            }
        return build(
            cpuModel = cpuModel(),
            cpuArch = System.getProperty("os.arch"),
            logicalCores = Runtime.getRuntime().availableProcessors(),
            totalMemoryBytes = totalMemoryBytes(),
            primaryGpuModel = primaryGpu,
            gpuModels = gpuModels,
            runtimeDiagnostics = runtimeDiagnostics,
        )
    }

    fun resourceSnapshot(): Map<String, Any?> {
        val runtime = Runtime.getRuntime()
        // If the bean is not the com.sun subtype, the cast yields null and the three device
        // figures are left out of the result.
        val osBean = ManagementFactory.getOperatingSystemMXBean() as? com.sun.management.OperatingSystemMXBean
        val deviceTotal = runCatching { osBean?.totalMemorySize }.getOrNull()
        val deviceFree = runCatching { osBean?.freeMemorySize }.getOrNull()
        val heapFree = runtime.freeMemory()
        val heapCommitted = runtime.totalMemory()
        val heapMax = runtime.maxMemory()
        val deviceCommitted = runCatching { osBean?.committedVirtualMemorySize }.getOrNull()
        return buildResourceSnapshot(
            physicalMemoryTotalBytes = deviceTotal,
            physicalMemoryFreeBytes = deviceFree,
            heapFreeBytes = heapFree,
            heapCommittedBytes = heapCommitted,
            heapMaxBytes = heapMax,
            processCommittedVirtualMemoryBytes = deviceCommitted,
        )
    }

    internal fun buildResourceSnapshot(
        physicalMemoryTotalBytes: Long?,
        physicalMemoryFreeBytes: Long?,
        heapFreeBytes: Long,
        heapCommittedBytes: Long,
        heapMaxBytes: Long,
        processCommittedVirtualMemoryBytes: Long?,
    ): Map<String, Any?> {
        // Clamped so a free value above committed cannot produce a negative heap size.
        val heapUsed = (heapCommittedBytes - heapFreeBytes).coerceAtLeast(0L)
        // Requires a positive total to avoid dividing by zero; for example 16384 MiB total and
        // 4096 MiB free gives 75.
        val pressurePercent = if (
            physicalMemoryTotalBytes != null &&
            physicalMemoryTotalBytes > 0L &&
            physicalMemoryFreeBytes != null &&
            physicalMemoryFreeBytes >= 0L
        ) {
            (((physicalMemoryTotalBytes - physicalMemoryFreeBytes)
                .coerceAtLeast(0L) * 100.0) /
                physicalMemoryTotalBytes)
                .roundToLong()
                .coerceIn(0L, 100L)
        } else {
            null
        }
        // This schema version is a Long, while build writes its version as an Int.
        return linkedMapOf<String, Any?>(
            "resource_snapshot_schema_version" to 1L,
            "physical_memory_total_mb" to physicalMemoryTotalBytes.toMegabytesOrNull(),
            "physical_memory_free_mb" to physicalMemoryFreeBytes.toMegabytesOrNull(),
            "physical_memory_pressure_percent" to pressurePercent,
            "java_heap_used_mb" to heapUsed.toMegabytesOrNull(),
            "java_heap_committed_mb" to heapCommittedBytes.toMegabytesOrNull(),
            "java_heap_max_mb" to heapMaxBytes.toMegabytesOrNull(),
            "process_committed_virtual_memory_mb" to
                processCommittedVirtualMemoryBytes.toMegabytesOrNull(),
        ).filterValues { it != null }
    }

    internal fun build(
        cpuModel: String?,
        cpuArch: String?,
        logicalCores: Int,
        totalMemoryBytes: Long?,
        primaryGpuModel: String?,
        gpuModels: List<String>,
        runtimeDiagnostics: Map<String, Any?>,
    ): Map<String, Any?> {
        // The primary GPU goes first so it keeps the lead position; case-insensitive dedupe keeps
        // the first spelling, so "GPU A" followed by "gpu a" leaves one entry, and at most six
        // survive.
        val normalizedGpuModels = listOfNotNull(primaryGpuModel)
            .plus(gpuModels)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinctBy { it.lowercase(Locale.ROOT) }
            .take(MAX_GPU_MODELS)
        // A missing or non-map "routes" entry yields an empty map, so no providers are found.
        val routeHealth = mapValue(runtimeDiagnostics, "routes")
        // Routes whose value is not a map or has no non-blank "provider" are skipped.
        val routeProviders = routeHealth.mapNotNull { (route, value) ->
            val provider = (value as? Map<*, *>)
                ?.get("provider")
                ?.toString()
                ?.let(::normalized)
            if (provider == null) null else route to provider
        }.toMap()
        // Sorting makes the providers string and the mixed or single mode independent of route
        // order.
        val providers = routeProviders.values.distinct().sorted()
        // For example 17,179,869,184 bytes gives 16 GiB and the "16_31" bucket; anything under
        // half a GiB rounds to 0 and is raised to 1.
        val memoryGb = totalMemoryBytes?.takeIf { it > 0L }
            ?.let { (it / BYTES_PER_GIB).roundToLong().coerceAtLeast(1L) }
        // Non-positive core counts are dropped, but gpu_count and use_gpu are never null, so they
        // always appear, as 0 and false when nothing was found.
        return linkedMapOf<String, Any?>(
            "hardware_profile_schema_version" to 1,
            "cpu_model" to normalized(cpuModel),
            "cpu_arch" to normalized(cpuArch),
            "cpu_logical_cores" to logicalCores.takeIf { it > 0 },
            "physical_memory_gb" to memoryGb,
            "physical_memory_bucket" to memoryGb?.let(::memoryBucket),
            "gpu_primary_model" to normalized(primaryGpuModel),
            "gpu_models" to normalizedGpuModels.takeIf { it.isNotEmpty() }?.joinToString(" | "),
            "gpu_count" to normalizedGpuModels.size,
            "framework" to "ONNX",
            "precision" to "FP32",
            "backend" to providerMode(providers),
            "processor_type" to providerMode(providers),
            "onnx_providers" to providers.takeIf { it.isNotEmpty() }?.joinToString(","),
            "use_gpu" to providers.any { provider -> provider != "cpu" },
        ).apply {
            // Route keys go after the fixed keys; the linked map keeps that insertion order
            // through filterValues.
            routeProviders.forEach { (route, provider) ->
                put("route_${route.replace(NON_FIELD_CHARACTER, "_")}_provider", provider)
            }
        }.filterValues { it != null }
    }

    /**
     * Falls back to the environment variable when the registry value is missing or blank.
     */
    private fun cpuModel(): String? =
        registryString(CPU_KEY, CPU_VALUE) ?: System.getenv("PROCESSOR_IDENTIFIER")

    private fun totalMemoryBytes(): Long? =
        runCatching {
            (ManagementFactory.getOperatingSystemMXBean() as?
                com.sun.management.OperatingSystemMXBean)?.totalMemorySize
        }.getOrNull()

    /**
     * Walks each adapter key's display subkeys and reads their driver descriptions; a failure on
     * the root gives an empty list, while a failure on one adapter only skips that adapter.
     */
    private fun gpuModels(): List<String> = runCatching {
        Advapi32Util.registryGetKeys(WinReg.HKEY_LOCAL_MACHINE, VIDEO_ROOT_KEY)
            .asSequence()
            .flatMap { adapter ->
                val adapterKey = "$VIDEO_ROOT_KEY\\$adapter"
                runCatching { Advapi32Util.registryGetKeys(WinReg.HKEY_LOCAL_MACHINE, adapterKey) }
                    .getOrDefault(emptyArray())
                    .asSequence()
                    .mapNotNull { display ->
                        registryString("$adapterKey\\$display", DRIVER_DESC_VALUE)
                    }
            }
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinctBy { it.lowercase(Locale.ROOT) }
            .toList()
    }.getOrDefault(emptyList())

    private fun registryString(key: String, name: String): String? =
        runCatching {
            // Normalizing here turns blank registry values into null so callers' ?: fallbacks take
            // effect.
            normalized(Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, key, name))
        }.getOrNull()

    /**
     * Upper bounds are exclusive, so exactly 8 GiB lands in "8_15".
     */
    private fun memoryBucket(gb: Long): String = when {
        gb < 4L -> "lt_4"
        gb < 8L -> "4_7"
        gb < 16L -> "8_15"
        gb < 32L -> "16_31"
        gb < 64L -> "32_63"
        gb < 128L -> "64_127"
        else -> "128_plus"
    }

    /**
     * One provider is reported by name, several as "mixed", none as "unknown".
     */
    private fun providerMode(providers: List<String>): String = when (providers.size) {
        0 -> "unknown"
        1 -> providers.single()
        else -> "mixed"
    }

    /**
     * Trims, maps blank text to null and cuts anything longer than 200 characters.
     */
    private fun normalized(value: String?): String? =
        value?.trim()
            ?.takeIf(String::isNotEmpty)
            ?.take(MAX_FIELD_LENGTH)

    /**
     * Keys are stringified so maps with non-String keys still read.
     */
    private fun mapValue(source: Map<String, Any?>, key: String): Map<String, Any?> =
        (source[key] as? Map<*, *>)
            ?.entries
            ?.associate { (mapKey, value) -> mapKey.toString() to value }
            .orEmpty()

    /**
     * Negative values become null; integer division truncates, so 1.5 MiB reports as 1.
     */
    private fun Long?.toMegabytesOrNull(): Long? =
        this?.takeIf { it >= 0L }?.let { it / BYTES_PER_MIB }
}
