/*
 * Describes one attempt to run a detection model on a given processor and derives two views of it.
 * One is a selection signature built from the package identity, runtime, file paths and model
 * spec. The other is a flat telemetry map that reuses that signature and adds fields from the
 * optional runtime candidate descriptor. Because the map's shared fields are read from the
 * signature, the map and toSelectionSignature report the same values.
 */
package com.velvitix.recognition.core.model

/**
 * When no spec is given, modelSpec falls back to the bundled rectangular default, and
 * runtimeCandidateDescriptor defaults to null, which leaves runtime priority and all
 * descriptor-derived telemetry null.
 */
data class ProcessorAttemptPlan(
    val processorType: ProcessorType,
    val modelSource: ModelRuntimeSource,
    val packageIdentity: EnginePackageIdentity?,
    val runtimeId: String?,
    val framework: String?,
    val backend: String?,
    val modelFilePath: String?,
    val paramFilePath: String?,
    val cacheFilePath: String?,
    val precision: String?,
    val threads: Int,
    val useGpu: Boolean,
    val modelSpec: DetectionModelSpec = DetectionModelSpec.bundledYolo11RectangularDefault(),
    val runtimeCandidateDescriptor: ModelRuntimeCandidateDescriptor? = null
) {
    /**
     * A null packageIdentity or descriptor turns the matching fields into nulls rather than
     * failing. The preprocess name is lowercased, so "LetterBox" and "letterbox" yield the same
     * value here.
     */
    fun toSelectionSignature(): InferenceEngineSelectionSignature {
        return InferenceEngineSelectionSignature(
            packageId = packageIdentity?.packageId,
            packageVersion = packageIdentity?.packageVersion,
            packageDigest = packageIdentity?.packageDigest,
            processorType = processorType,
            runtimeId = runtimeId,
            runtimePriority = runtimeCandidateDescriptor?.runtime?.priority,
            framework = framework,
            backend = backend,
            modelFilePath = modelFilePath,
            paramFilePath = paramFilePath,
            cacheFilePath = cacheFilePath,
            precision = precision,
            threads = threads,
            useGpu = useGpu,
            architecture = modelSpec.architecture.wireValue,
            inputWidth = modelSpec.inputWidth,
            inputHeight = modelSpec.inputHeight,
            preprocess = modelSpec.preprocess.lowercase(),
        )
    }

    /**
     * Most entries are written twice with the same value, under a camelCase key and a snake_case
     * key. framework, backend, precision, threads, architecture and preprocess appear under one
     * key only.
     */
    fun toTelemetryProperties(): Map<String, Any?> {
        // The signature is built once so that every signature-backed entry comes from the same
        // snapshot.
        val signature = toSelectionSignature()
        val descriptor = runtimeCandidateDescriptor
        val runtime = descriptor?.runtime
        val loadDescriptor = descriptor?.loadDescriptor
        // If there is no descriptor, or its activationMode is null, this falls back to the
        // lowercased enum name of modelSource, the same text stored under modelSource.
        val activationMode = descriptor?.activationMode ?: modelSource.name.lowercase()
        // Nullable values are stored as null entries rather than skipped, so every key is present
        // even when no descriptor was given.
        return buildMap {
            put("modelSource", modelSource.name.lowercase())
            put("model_source", modelSource.name.lowercase())
            put("packageId", signature.packageId)
            put("package_id", signature.packageId)
            put("packageVersion", signature.packageVersion)
            put("package_version", signature.packageVersion)
            put("packageDigest", signature.packageDigest)
            put("package_digest", signature.packageDigest)
            put("activationMode", activationMode)
            put("activation_mode", activationMode)
            put("selectionId", descriptor?.selectionId)
            put("selection_id", descriptor?.selectionId)
            put("selectionReason", descriptor?.selectionReason)
            put("selection_reason", descriptor?.selectionReason)
            put("processorType", processorType.name)
            put("processor_type", processorType.name)
            put("runtimeId", signature.runtimeId)
            put("runtime_id", signature.runtimeId)
            put("runtimePriority", signature.runtimePriority)
            put("runtime_priority", signature.runtimePriority)
            put("variantId", runtime?.variantId)
            put("variant_id", runtime?.variantId)
            put("framework", signature.framework)
            put("backend", signature.backend)
            put("precision", signature.precision)
            put("threads", signature.threads)
            put("useGpu", signature.useGpu)
            put("use_gpu", signature.useGpu)
            put("architecture", signature.architecture)
            put("inputWidth", signature.inputWidth)
            put("input_width", signature.inputWidth)
            put("inputHeight", signature.inputHeight)
            put("input_height", signature.inputHeight)
            put("preprocess", signature.preprocess)
            put("modelPath", signature.modelFilePath)
            put("model_path", signature.modelFilePath)
            put("paramPath", signature.paramFilePath)
            put("param_path", signature.paramFilePath)
            put("cachePath", signature.cacheFilePath)
            put("cache_path", signature.cacheFilePath)
            // The three hash expectations come only from the descriptor and are null without one.
            put("expectedSha256", descriptor?.expectedSha256)
            put("expected_sha256", descriptor?.expectedSha256)
            put("expectedEncryptedSha256", descriptor?.expectedEncryptedSha256)
            put("expected_encrypted_sha256", descriptor?.expectedEncryptedSha256)
            put("expectedPlainSha256", descriptor?.expectedPlainSha256)
            put("expected_plain_sha256", descriptor?.expectedPlainSha256)
            // Artifact and package signature entries need a non-null descriptor, loadDescriptor
            // and nested object; any null link in the chain yields null.
            put("artifactId", loadDescriptor?.artifact?.artifactId)
            put("artifact_id", loadDescriptor?.artifact?.artifactId)
            put("artifactRelativePath", loadDescriptor?.artifact?.relativePath)
            put("artifact_relative_path", loadDescriptor?.artifact?.relativePath)
            put("packageSignature", loadDescriptor?.packageIdentity?.packageSignature)
            put("package_signature", loadDescriptor?.packageIdentity?.packageSignature)
            put("descriptorInvalidReason", loadDescriptor?.invalidReason)
            put("descriptor_invalid_reason", loadDescriptor?.invalidReason)
            // summary() is called separately for each of the two keys.
            put("runtimeSignature", signature.summary())
            put("runtime_signature", signature.summary())
        }
    }
}
