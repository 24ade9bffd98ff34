/*
 * Plans which inference engine to run. It turns runtime candidates from a model package into an
 * ordered list of ProcessorAttemptPlan entries, with built-in bundled engines either appended
 * after them or used alone. selectTargetSignature and buildAttemptPlans share one private
 * pipeline: buildModelCenterAttemptPlans filters and orders the candidates, then
 * buildAttemptPlansFromDescriptors decides whether bundled plans from fallbackOrder follow them or
 * replace them. currentSignature describes the engine already in use, so shouldReinitialize can
 * compare it with the target. The top-level functions convert signatures to and from the core
 * contract form and pass thread-count resolution on to name-based overloads.
 */
package com.velvitix.recognition.core.model

object InferenceEngineSelectionPlanner {
    /**
     * Passed as the fallback thread count when describing the current engine, where no planned
     * count is known; resolveRuntimeThreadCount decides what it resolves to.
     */
    private const val DEFAULT_THREAD_COUNT = -1

    /**
     * Both signatures are converted to the core contract, with null kept as null, and
     * shouldReinitializeRuntime makes the decision, so the rules for what counts as a change live
     * there.
     */
    fun shouldReinitialize(
        current: InferenceEngineSelectionSignature?,
        target: InferenceEngineSelectionSignature?,
    ): Boolean {
        return shouldReinitializeRuntime(
            current = current?.toCoreContract(),
            target = target?.toCoreContract(),
        )
    }

    /**
     * Rebuilds the signature of the engine in use. A non-null runtimeCandidate always decides the
     * result: if its runtime maps to no processor type, the function returns null rather than
     * falling back to processorType. A bundled signature is built from processorType only when
     * there is no candidate, and a null processorType then yields null.
     */
    fun currentSignature(
        packageIdentity: EnginePackageIdentity?,
        processorType: ProcessorType?,
        runtimeCandidate: EngineRuntimeCandidate?,
        bundledCacheFilePathProvider: (ProcessorType, DetectionModelSpec) -> String? = { _, _ -> null },
    ): InferenceEngineSelectionSignature? {
        runtimeCandidate?.also { candidate ->
            val runtime = candidate.descriptor.runtime
            // This return inside also exits currentSignature itself, not just the lambda.
            val inferredProcessorType = mapRuntimeToProcessorType(runtime) ?: return null
            // A bundled candidate without its own model file runs the built-in model, so its spec
            // comes from the bundled fallback table for the inferred type. This keeps the
            // signature equal to the plan buildModelCenterAttemptPlans makes for the same
            // candidate.
            val modelSpec = if (
                candidate.descriptor.source == ModelRuntimeSource.BUNDLED && candidate.descriptor.modelFilePath == null
            ) {
                fallbackDescriptor(inferredProcessorType).modelSpec
            } else {
                candidate.descriptor.modelSpec
            }
            return ProcessorAttemptPlan(
                processorType = inferredProcessorType,
                modelSource = candidate.descriptor.source,
                packageIdentity = packageIdentity ?: EnginePackageIdentity(
                    packageId = candidate.descriptor.packageId,
                    packageVersion = candidate.descriptor.packageVersion,
                    packageDigest = candidate.descriptor.packageDigest,
                ),
                runtimeId = runtime.runtimeId,
                framework = runtime.framework,
                backend = runtime.backend,
                modelFilePath = candidate.descriptor.modelFilePath,
                paramFilePath = candidate.descriptor.paramFilePath,
                cacheFilePath = candidate.descriptor.cacheFilePath,
                precision = runtime.precision,
                threads = resolveRuntimeThreadCount(inferredProcessorType, runtime.threads, DEFAULT_THREAD_COUNT),
                useGpu = runtime.useGpu ?: isGpuProcessor(inferredProcessorType),
                modelSpec = modelSpec,
                runtimeCandidateDescriptor = candidate.descriptor,
            ).toSelectionSignature()
        }

        val resolvedType = processorType ?: return null
        if (!isBundledFallbackProcessorEnabled(resolvedType)) {
            return null
        }
        val fallbackDescriptor = fallbackDescriptor(resolvedType)
        return ProcessorAttemptPlan(
            processorType = resolvedType,
            modelSource = ModelRuntimeSource.BUNDLED,
            packageIdentity = null,
            runtimeId = fallbackDescriptor.runtimeId,
            framework = fallbackDescriptor.framework,
            backend = fallbackDescriptor.backend,
            modelFilePath = null,
            paramFilePath = null,
            cacheFilePath = bundledCacheFilePathProvider(resolvedType, fallbackDescriptor.modelSpec),
            precision = null,
            threads = resolveRuntimeThreadCount(resolvedType, null, DEFAULT_THREAD_COUNT),
            useGpu = fallbackDescriptor.useGpu,
            modelSpec = fallbackDescriptor.modelSpec,
        ).toSelectionSignature()
    }

    /**
     * Returns the signature of the first plan that buildAttemptPlans would produce for the same
     * arguments. It is null when no candidate survives filtering and fallbackOrder yields no
     * bundled type.
     */
    fun selectTargetSignature(
        packageIdentity: EnginePackageIdentity?,
        activationMode: String,
        runtimeCandidates: List<EngineRuntimeCandidate>,
        preferredType: ProcessorType?,
        fallbackOrder: List<ProcessorType>,
        finalThreads: Int,
        planningContext: EngineSelectionPlanningContext,
        bundledCacheFilePathProvider: (ProcessorType, DetectionModelSpec) -> String? = { _, _ -> null },
    ): InferenceEngineSelectionSignature? {
        return buildAttemptPlansFromDescriptors(
            packageIdentity = packageIdentity,
            activationMode = activationMode,
            runtimeCandidates = runtimeCandidates,
            preferredType = preferredType,
            fallbackOrder = fallbackOrder,
            finalThreads = finalThreads,
            planningContext = planningContext,
            bundledCacheFilePathProvider = bundledCacheFilePathProvider,
        ).firstOrNull()?.toSelectionSignature()
    }

    /**
     * Returns the full ordered list; its first entry is the plan that selectTargetSignature turns
     * into a signature.
     */
    fun buildAttemptPlans(
        packageIdentity: EnginePackageIdentity?,
        activationMode: String,
        runtimeCandidates: List<EngineRuntimeCandidate>,
        preferredType: ProcessorType?,
        fallbackOrder: List<ProcessorType>,
        finalThreads: Int,
        planningContext: EngineSelectionPlanningContext,
        bundledCacheFilePathProvider: (ProcessorType, DetectionModelSpec) -> String? = { _, _ -> null },
    ): List<ProcessorAttemptPlan> {
        val descriptors = buildAttemptPlansFromDescriptors(
            packageIdentity = packageIdentity,
            activationMode = activationMode,
            runtimeCandidates = runtimeCandidates,
            preferredType = preferredType,
            fallbackOrder = fallbackOrder,
            finalThreads = finalThreads,
            planningContext = planningContext,
            bundledCacheFilePathProvider = bundledCacheFilePathProvider,
        )
        return descriptors
    }

    /**
     * Package candidates always come before bundled plans. In remote mode (the text "remote", any
     * case) bundled plans are appended after the remote ones; in any other mode they appear only
     * when no candidate survived. Example: remote mode with one valid candidate and fallbackOrder
     * [MNN_CPU, MNN_CPU] gives two plans, the candidate and then a bundled MNN_CPU.
     */
    private fun buildAttemptPlansFromDescriptors(
        packageIdentity: EnginePackageIdentity?,
        activationMode: String,
        runtimeCandidates: List<EngineRuntimeCandidate>,
        preferredType: ProcessorType?,
        fallbackOrder: List<ProcessorType>,
        finalThreads: Int,
        planningContext: EngineSelectionPlanningContext,
        bundledCacheFilePathProvider: (ProcessorType, DetectionModelSpec) -> String?,
    ): List<ProcessorAttemptPlan> {
        val descriptorPlans = buildModelCenterAttemptPlans(
            packageIdentity = packageIdentity,
            activationMode = activationMode,
            runtimeCandidates = runtimeCandidates,
            preferredType = preferredType,
            finalThreads = finalThreads,
            planningContext = planningContext,
        )
        if (descriptorPlans.isNotEmpty()) {
            // Remote 模式：远程引擎全部失败后，bundled 作为最终兜底
            if (activationMode.equals("remote", ignoreCase = true)) {
                return descriptorPlans + buildBundledFallbackPlans(
                    fallbackOrder = fallbackOrder,
                    finalThreads = finalThreads,
                    bundledCacheFilePathProvider = bundledCacheFilePathProvider,
                )
            }
            return descriptorPlans
        }
        // This is also reached in remote mode when every candidate was filtered out, so bundled
        // plans are then the only attempts.
        return buildBundledFallbackPlans(
            fallbackOrder = fallbackOrder,
            finalThreads = finalThreads,
            bundledCacheFilePathProvider = bundledCacheFilePathProvider,
        )
    }

    /**
     * Builds one bundled plan per distinct type in fallbackOrder, in first-occurrence order; an
     * empty fallbackOrder gives an empty list. Model and param paths stay null because the
     * built-in model is used. Threads come from finalThreads, since bundled runtimes carry no
     * thread count of their own.
     */
    private fun buildBundledFallbackPlans(
        fallbackOrder: List<ProcessorType>,
        finalThreads: Int,
        bundledCacheFilePathProvider: (ProcessorType, DetectionModelSpec) -> String?,
    ): List<ProcessorAttemptPlan> {
        val orderedFallback = fallbackOrder.distinct().filter { isBundledFallbackProcessorEnabled(it) }
        return orderedFallback.distinct().map { type ->
            val descriptor = fallbackDescriptor(type)
            ProcessorAttemptPlan(
                processorType = type,
                modelSource = ModelRuntimeSource.BUNDLED,
                packageIdentity = null,
                runtimeId = descriptor.runtimeId,
                framework = descriptor.framework,
                backend = descriptor.backend,
                modelFilePath = null,
                paramFilePath = null,
                cacheFilePath = bundledCacheFilePathProvider(type, descriptor.modelSpec),
                precision = null,
                threads = resolveRuntimeThreadCount(type, null, finalThreads),
                useGpu = descriptor.useGpu,
                modelSpec = descriptor.modelSpec,
            )
        }
    }

    /**
     * Filters candidates in input order and turns the survivors into plans. A candidate is dropped
     * when its runtime maps to no processor type. In remote mode it is also dropped when its load
     * descriptor reports any invalid reason or its model file is not ready. In any mode it is
     * dropped when it is a bundled candidate missing a prepared file, or when its files do not
     * match its framework.
     */
    private fun buildModelCenterAttemptPlans(
        packageIdentity: EnginePackageIdentity?,
        activationMode: String,
        runtimeCandidates: List<EngineRuntimeCandidate>,
        preferredType: ProcessorType?,
        finalThreads: Int,
        planningContext: EngineSelectionPlanningContext,
    ): List<ProcessorAttemptPlan> {
        val descriptorPlans = mutableListOf<ProcessorAttemptPlan>()
        runtimeCandidates.forEach { candidate ->
            val runtime = candidate.descriptor.runtime
            val inferredProcessorType = mapRuntimeToProcessorType(runtime) ?: return@forEach
            val descriptorInvalidReason = candidate.descriptor.loadDescriptor?.invalidReason
            // In remote mode, candidates with an invalid load descriptor are skipped
            if (activationMode.equals("remote", ignoreCase = true) && descriptorInvalidReason != null) {
                if (isPendingFrameworkDescriptor(descriptorInvalidReason)) {
                    return@forEach
                }
                return@forEach
            }
            val candidateModelSpec = if (
                candidate.descriptor.source == ModelRuntimeSource.BUNDLED && candidate.descriptor.modelFilePath == null
            ) {
                fallbackDescriptor(inferredProcessorType).modelSpec
            } else {
                candidate.descriptor.modelSpec
            }
            // Model-file readiness is required only in remote mode; a local candidate passes this
            // step and is checked only by the bundled-file test below.
            if (activationMode.equals("remote", ignoreCase = true) && !candidate.descriptor.modelFileReady) {
                return@forEach
            }
            if (isBundledModelCenterCandidateMissingPreparedFile(candidate)) {
                return@forEach
            }
            if (!runtimeCandidateMatchesResolvedArtifact(candidate, planningContext)) {
                return@forEach
            }
            // In remote mode every plan is labelled REMOTE, whatever source the descriptor
            // reports, including BUNDLED.
            val source = if (activationMode.equals("remote", ignoreCase = true)) ModelRuntimeSource.REMOTE else candidate.descriptor.source
            descriptorPlans += ProcessorAttemptPlan(
                processorType = inferredProcessorType,
                modelSource = source,
                packageIdentity = packageIdentity ?: EnginePackageIdentity(
                    packageId = candidate.descriptor.packageId,
                    packageVersion = candidate.descriptor.packageVersion,
                    packageDigest = candidate.descriptor.packageDigest,
                ),
                runtimeId = runtime.runtimeId,
                framework = runtime.framework,
                backend = runtime.backend,
                modelFilePath = candidate.descriptor.modelFilePath,
                paramFilePath = candidate.descriptor.paramFilePath,
                cacheFilePath = candidate.descriptor.cacheFilePath,
                precision = runtime.precision,
                threads = resolveRuntimeThreadCount(inferredProcessorType, runtime.threads, finalThreads),
                useGpu = runtime.useGpu ?: isGpuProcessor(inferredProcessorType),
                modelSpec = candidateModelSpec,
                runtimeCandidateDescriptor = candidate.descriptor,
            )
        }
        // Keeps the first plan for each combination of processor type, model path and runtime id.
        // A null path becomes the text "null", so two candidates with the same type and runtime id
        // and no model path collapse into one.
        val distinctDescriptorPlans = descriptorPlans.distinctBy {
            "${it.processorType.name}:${it.modelFilePath}:${it.runtimeId}"
        }
        // Remote mode ignores preferredType and keeps candidate order.
        if (activationMode.equals("remote", ignoreCase = true) || preferredType == null) {
            return distinctDescriptorPlans
        }
        // This is a stable split. Plans typed [NCNN_CPU, MNN_GPU, NCNN_VULKAN] with preferred
        // MNN_GPU become [MNN_GPU, NCNN_CPU, NCNN_VULKAN]. If no plan has the preferred type, the
        // order is unchanged.
        val preferred = distinctDescriptorPlans.filter { it.processorType == preferredType }
        val others = distinctDescriptorPlans.filter { it.processorType != preferredType }
        return preferred + others
    }

    /**
     * Only bundled candidates whose load descriptor names an artifact are checked. For them, a
     * model file that is not ready marks the candidate unusable, and for the NCNN framework (any
     * case) so does a param file that is not ready. Non-bundled candidates and those without an
     * artifact always pass.
     */
    private fun isBundledModelCenterCandidateMissingPreparedFile(
        candidate: EngineRuntimeCandidate,
    ): Boolean {
        val descriptor = candidate.descriptor
        if (descriptor.source != ModelRuntimeSource.BUNDLED) {
            return false
        }
        if (descriptor.loadDescriptor?.artifact == null) {
            return false
        }
        if (!descriptor.modelFileReady) {
            return true
        }
        if (descriptor.runtime.framework.equals("NCNN", ignoreCase = true) && !descriptor.paramFileReady) {
            return true
        }
        return false
    }

    /**
     * Passes the framework, file paths, model spec and the NCNN client version from
     * planningContext to runtimeArtifactMatchesFramework; a false result drops the candidate.
     */
    private fun runtimeCandidateMatchesResolvedArtifact(
        candidate: EngineRuntimeCandidate,
        planningContext: EngineSelectionPlanningContext,
    ): Boolean {
        val descriptor = candidate.descriptor
        return runtimeArtifactMatchesFramework(
            framework = descriptor.runtime.framework,
            modelFilePath = descriptor.modelFilePath,
            paramFilePath = descriptor.paramFilePath,
            modelSpec = descriptor.modelSpec,
            ncnnClientVersionName = planningContext.ncnnClientVersionName,
        )
    }

    /**
     * An exact, case-sensitive comparison with a single reason code.
     */
    private fun isPendingFrameworkDescriptor(reason: String): Boolean {
        return reason == "remote_model_file_missing"
    }

    /**
     * Works in two steps, and either can give null: framework and backend map to a type name, then
     * the name maps to a ProcessorType. A null result makes callers skip the candidate or return
     * null.
     */
    private fun mapRuntimeToProcessorType(
        runtime: ModelRuntimeSpecContract,
    ): ProcessorType? {
        return processorTypeForRuntime(runtime.framework, runtime.backend)?.let { ProcessorType.fromNameOrNull(it) }
    }

    /**
     * Consulted only when the runtime leaves useGpu null.
     */
    private fun isGpuProcessor(processorType: ProcessorType): Boolean {
        return processorType == ProcessorType.MNN_GPU ||
            processorType == ProcessorType.TFLITE_GPU ||
            processorType == ProcessorType.NCNN_VULKAN
    }

    /**
     * The when has no else, so Kotlin requires every ProcessorType constant to be listed here;
     * each listed type returns true.
     */
    private fun isBundledFallbackProcessorEnabled(processorType: ProcessorType): Boolean {
        return when (processorType) {
            ProcessorType.TFLITE_GPU,
            ProcessorType.MNN_GPU,
            ProcessorType.NCNN_VULKAN,
            ProcessorType.MNN_CPU,
            ProcessorType.NCNN_CPU,
            ProcessorType.TFLITE_CPU -> true
        }
    }

    /**
     * Fixed runtime settings for the built-in engine of one processor type. They are used both to
     * plan bundled attempts and to fill in the model spec of bundled candidates that have no model
     * file.
     */
    private data class FallbackRuntimeDescriptor(
        val runtimeId: String,
        val framework: String,
        val backend: String,
        val useGpu: Boolean,
        val modelSpec: DetectionModelSpec,
    )

    /**
     * Every processor type shares the same bundled model spec; only runtime id, framework, backend
     * and GPU flag differ. MNN's GPU type runs on the OPENCL backend and NCNN's on VULKAN, and the
     * three GPU types set useGpu to true.
     */
    private fun fallbackDescriptor(processorType: ProcessorType): FallbackRuntimeDescriptor {
        return when (processorType) {
            ProcessorType.TFLITE_GPU -> FallbackRuntimeDescriptor(
                runtimeId = "bundled_tflite_gpu",
                framework = "TFLITE",
                backend = "GPU",
                useGpu = true,
                modelSpec = DetectionModelSpec.bundledYolo11RectangularDefault(),
            )
            ProcessorType.MNN_GPU -> FallbackRuntimeDescriptor(
                runtimeId = "bundled_mnn_opencl",
                framework = "MNN",
                backend = "OPENCL",
                useGpu = true,
                modelSpec = DetectionModelSpec.bundledYolo11RectangularDefault(),
            )
            ProcessorType.NCNN_VULKAN -> FallbackRuntimeDescriptor(
                runtimeId = "bundled_ncnn_vulkan",
                framework = "NCNN",
                backend = "VULKAN",
                useGpu = true,
                modelSpec = DetectionModelSpec.bundledYolo11RectangularDefault(),
            )
            ProcessorType.MNN_CPU -> FallbackRuntimeDescriptor(
                runtimeId = "bundled_mnn_cpu",
                framework = "MNN",
                backend = "CPU",
                useGpu = false,
                modelSpec = DetectionModelSpec.bundledYolo11RectangularDefault(),
            )
            ProcessorType.NCNN_CPU -> FallbackRuntimeDescriptor(
                runtimeId = "bundled_ncnn_cpu",
                framework = "NCNN",
                backend = "CPU",
                useGpu = false,
                modelSpec = DetectionModelSpec.bundledYolo11RectangularDefault(),
            )
            ProcessorType.TFLITE_CPU -> FallbackRuntimeDescriptor(
                runtimeId = "bundled_tflite_cpu",
                framework = "TFLITE",
                backend = "CPU",
                useGpu = false,
                modelSpec = DetectionModelSpec.bundledYolo11RectangularDefault(),
            )
        }
    }
}

/**
 * Flattens a signature into the core contract form. The processor type becomes its enum name, and
 * each packed route's runtime is converted recursively.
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
 * Uses numThreads as both the runtime value and the fallback, so the result depends only on
 * numThreads and the processor type, which is TFLITE_CPU when none is given.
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
 * The ProcessorType overload; the name-based overload does the resolution.
 */
fun resolveRuntimeThreadCount(
    processorType: ProcessorType,
    runtimeThreads: Int?,
    fallbackThreads: Int
): Int = resolveRuntimeThreadCount(processorType.name, runtimeThreads, fallbackThreads)

/**
 * By default the count is based on the processors the JVM reports as available; callers can pass a
 * fixed number instead.
 */
fun autoThreadCountForProcessor(
    processorType: ProcessorType,
    availableProcessors: Int = Runtime.getRuntime().availableProcessors()
): Int =
    autoThreadCountForProcessor(processorType.name, availableProcessors)

/**
 * The inverse of toCoreContract. A processor type name that fromNameOrNull does not recognise
 * throws IllegalStateException instead of producing null. Packed routes are converted recursively,
 * so one unknown name in any route fails the whole conversion.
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
