package com.velvitix.recognition.core.model

/**
 * Stores processorType as its enum name. Packed routes are converted recursively, so each route's
 * runtime is a full contract as well.
 */
fun InferenceEngineSelectionSignature.toCoreContract(): InferenceEngineSelectionContract {
    return InferenceEngineSelectionContract(
        packageId = packageId,
        packageVersion = packageVersion,
        packageDigest = packageDigest,
        processorType = processorType.name,
        runtimeId = runtimeId,
        runtimePriority = runtimePriority,
        framework = framework,
        backend = backend,
        modelFilePath = modelFilePath,
        paramFilePath = paramFilePath,
        cacheFilePath = cacheFilePath,
        precision = precision,
        threads = threads,
        useGpu = useGpu,
        architecture = architecture,
        inputWidth = inputWidth,
        inputHeight = inputHeight,
        preprocess = preprocess,
        packedRoutes = packedRoutes.map { route ->
            PackedRouteRuntimeSelectionContract(
                routeKey = route.routeKey,
                runtime = route.runtime.toCoreContract()
            )
        }
    )
}

/**
 * numThreads is passed as both the runtime value and the fallback, so a caller can't leave the
 * runtime count unset here.
 */
internal fun resolveRouteProcessorThreadCount(
    numThreads: Int,
    processorType: ProcessorType = ProcessorType.TFLITE_CPU
): Int =
    resolveRuntimeThreadCount(
        processorType = processorType,
        runtimeThreads = numThreads,
        fallbackThreads = numThreads
    )

/**
 * Delegates to the String overload using the enum name, so both overloads follow one rule.
 */
fun resolveRuntimeThreadCount(
    processorType: ProcessorType,
    runtimeThreads: Int?,
    fallbackThreads: Int
): Int = resolveRuntimeThreadCount(processorType.name, runtimeThreads, fallbackThreads)

/**
 * availableProcessors defaults to the current JVM's count. Pass it explicitly to get results that
 * don't depend on the device.
 */
fun autoThreadCountForProcessor(
    processorType: ProcessorType,
    availableProcessors: Int = Runtime.getRuntime().availableProcessors()
): Int =
    autoThreadCountForProcessor(processorType.name, availableProcessors)

/**
 * Inverse of toCoreContract. Throws IllegalStateException when the processor name matches no
 * ProcessorType, and this applies to nested packed routes too.
 */
internal fun InferenceEngineSelectionContract.toSelectionSignature(): InferenceEngineSelectionSignature {
    return InferenceEngineSelectionSignature(
        packageId = packageId,
        packageVersion = packageVersion,
        packageDigest = packageDigest,
        processorType = ProcessorType.fromNameOrNull(processorType)
            ?: throw IllegalStateException("Unknown processor type: $processorType"),
        runtimeId = runtimeId,
        runtimePriority = runtimePriority,
        framework = framework,
        backend = backend,
        modelFilePath = modelFilePath,
        paramFilePath = paramFilePath,
        cacheFilePath = cacheFilePath,
        precision = precision,
        threads = threads,
        useGpu = useGpu,
        architecture = architecture,
        inputWidth = inputWidth,
        inputHeight = inputHeight,
        preprocess = preprocess,
        packedRoutes = packedRoutes.map { route ->
            PackedRouteRuntimeSignature(
                routeKey = route.routeKey,
                runtime = route.runtime.toSelectionSignature()
            )
        }
    )
}
