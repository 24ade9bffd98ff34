/*
 * Holds one packed inference strategy: its Lua scripts, shared contracts and a model route per
 * route key, and derives a SHA-256 content digest from them. The digest is built by writing named
 * fields into one StringBuilder in a fixed order and hashing the result. Routes, artifacts and
 * runtimes are sorted before writing, so the order of the map or lists does not change the digest.
 * isComplete only checks that the three required route keys are present. It does not inspect the
 * route contents.
 */
package com.velvitix.recognition.core.model

import com.velvitix.recognition.core.inference.ModelRouteKey

data class PackedInferenceStrategyContract(
    val strategyId: String,
    val strategyVersion: String,
    val preprocessFps: Int,
    val lua: PackedStrategyLuaContract,
    val contracts: PackedInferenceContracts,
    val routes: Map<ModelRouteKey, PackedModelRouteDescriptor>
) {
    /**
     * Computed once per instance on first read. Because it is declared in the body, it is not part
     * of equals, hashCode or copy, and a copied instance computes its own value.
     */
    val contentDigest: String by lazy { computeContentDigest() }

    /**
     * Extra route keys beyond REQUIRED_ROUTES are allowed. A map missing any one of the three
     * returns false.
     */
    fun isComplete() = routes.keys.containsAll(REQUIRED_ROUTES)

    /**
     * strategyId is hashed but strategyVersion is not, so two instances differing only in version
     * yield the same digest.
     */
    private fun computeContentDigest(): String {
        val builder = StringBuilder()

        // All fields pass through this helper in call order, so reordering any call below changes
        // every resulting digest.
        fun field(name: String, value: String) {
            builder.digestField(name, value)
        }

        field("strategy_id", strategyId)
        field("preprocess_fps", preprocessFps.toString())
        field("contracts.label_set_id", contracts.labelSetId)
        field("contracts.class_order_digest", contracts.classOrderDigest)
        field("contracts.preprocess_output_contract", contracts.preprocessOutputContract)
        field("contracts.coordinate_contract", contracts.coordinateContract)
        field("lua.preprocess_lua_id", lua.preprocessLuaId)
        field("lua.preprocess_lua_checksum", lua.effectivePreprocessLuaChecksum)
        // A null artifact writes empty id and version. This is the same text as an artifact whose
        // id and version are empty strings.
        field("lua.preprocess_lua_artifact.id", lua.preprocessLuaArtifact?.id.orEmpty())
        field("lua.preprocess_lua_artifact.version", lua.preprocessLuaArtifact?.version.orEmpty())
        field("lua.business_lua_id", lua.businessLuaId)
        field("lua.business_lua_checksum", lua.effectiveBusinessLuaChecksum)
        field("lua.business_lua_artifact.id", lua.businessLuaArtifact?.id.orEmpty())
        field("lua.business_lua_artifact.version", lua.businessLuaArtifact?.version.orEmpty())

        // Sorting by wireValue makes the digest independent of the map's iteration order.
        routes.entries.sortedBy { it.key.wireValue }.forEach { (routeKey, route) ->
            val pkg = route.packageInfo
            field("route.${routeKey.wireValue}.package_id", pkg.packageId)
            field("route.${routeKey.wireValue}.package_version", pkg.packageVersion)
            field("route.${routeKey.wireValue}.package_digest", pkg.packageDigest)
            field("route.${routeKey.wireValue}.activation_mode", pkg.activationMode)
            field("route.${routeKey.wireValue}.package_kind", pkg.packageKind)
            field("route.${routeKey.wireValue}.task", pkg.task)
            field("route.${routeKey.wireValue}.label_space", pkg.labelSpace)
            field("route.${routeKey.wireValue}.spec.architecture", route.spec.architecture.wireValue)
            field("route.${routeKey.wireValue}.spec.input_width", route.spec.inputWidth.toString())
            field("route.${routeKey.wireValue}.spec.input_height", route.spec.inputHeight.toString())
            field("route.${routeKey.wireValue}.spec.preprocess", route.spec.preprocess)
            field("route.${routeKey.wireValue}.contract.input_mode", route.contract.inputMode.wireValue)
            field("route.${routeKey.wireValue}.contract.label_set_id", route.contract.labelSetId)
            field("route.${routeKey.wireValue}.contract.class_order_digest", route.contract.classOrderDigest)

            // Sorting before indexing keeps each artifact's slot stable. For example, two
            // artifacts with roles "b" and "a" are always written as artifact.0 = "a" and
            // artifact.1 = "b", whatever the list order.
            pkg.artifacts.sortedWith(
                compareBy(
                    PackedArtifactDescriptor::role,
                    PackedArtifactDescriptor::artifactId,
                    PackedArtifactDescriptor::variantId,
                    PackedArtifactDescriptor::relativePath
                )
            ).forEachIndexed { index, artifact ->
                val prefix = "route.${routeKey.wireValue}.artifact.$index"
                field("$prefix.artifact_id", artifact.artifactId)
                field("$prefix.variant_id", artifact.variantId)
                field("$prefix.role", artifact.role)
                field("$prefix.framework", artifact.framework)
                field("$prefix.format", artifact.format)
                field("$prefix.quantization", artifact.quantization)
                field("$prefix.relative_path", artifact.relativePath)
                field("$prefix.sha256", artifact.sha256)
                field("$prefix.plain_sha256", artifact.plainSha256)
            }
            // The runtimes are sorted by priority first, so index 0 is the lowest priority value.
            // The later keys only break ties between equal priorities.
            pkg.runtimeChain.sortedWith(
                compareBy(
                    PackedRuntimeDescriptor::priority,
                    PackedRuntimeDescriptor::runtimeId,
                    PackedRuntimeDescriptor::variantId,
                    PackedRuntimeDescriptor::framework,
                    PackedRuntimeDescriptor::backend
                )
            ).forEachIndexed { index, runtime ->
                val prefix = "route.${routeKey.wireValue}.runtime.$index"
                field("$prefix.runtime_id", runtime.runtimeId)
                field("$prefix.variant_id", runtime.variantId)
                field("$prefix.framework", runtime.framework)
                field("$prefix.backend", runtime.backend)
                field("$prefix.model_path", runtime.modelPath)
                field("$prefix.param_path", runtime.paramPath)
                field("$prefix.cache_path", runtime.cachePath)
                // A null becomes "" while a Boolean becomes "true" or "false", so an unset value
                // hashes differently from either setting. The same holds for threads.
                field("$prefix.use_gpu", runtime.useGpu?.toString().orEmpty())
                field("$prefix.threads", runtime.threads?.toString().orEmpty())
                field("$prefix.precision", runtime.precision)
                field("$prefix.priority", runtime.priority.toString())
            }
        }
        // The finished text is hashed only after every field has been appended.
        return sha256Hex(builder.toString())
    }

    companion object {
        /**
         * These are the keys isComplete requires. Adding a key here makes existing strategies
         * without it report incomplete.
         */
        val REQUIRED_ROUTES = setOf(
            ModelRouteKey.PACKED_320,
            ModelRouteKey.PACKED_640,
            ModelRouteKey.FULL_FALLBACK
        )
    }
}
