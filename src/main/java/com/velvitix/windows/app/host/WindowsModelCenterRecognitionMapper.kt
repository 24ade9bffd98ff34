/*
 * Converts between the recognition core's model-config request and result types and the Windows
 * model center's wire types. toResolveRequest builds the outgoing request. toResolveResult turns
 * the response into routes, runtimes and diagnostics. To do so it passes the first downloadable
 * artifact to WindowsRemoteModelPolicy.decide. The object keeps no state, so the two calls need no
 * ordering.
 */
package com.velvitix.windows.app.host

import com.velvitix.recognition.core.inference.ModelRouteKey
import com.velvitix.recognition.core.model.ModelConfigResolveRequest
import com.velvitix.recognition.core.model.ModelConfigResolveResult
import com.velvitix.recognition.core.model.ModelRouteDescriptor
import com.velvitix.recognition.core.model.ModelRuntimeDescriptor
import com.velvitix.windows.app.network.config.WindowsModelCenterGameContext
import com.velvitix.windows.app.network.config.WindowsModelCenterPackage
import com.velvitix.windows.app.network.config.WindowsModelCenterResolveRequest
import com.velvitix.windows.app.network.config.WindowsModelCenterResolveResponse

object WindowsModelCenterRecognitionMapper {
    /**
     * Missing game fields never reach the wire as null: an absent name or mode is sent as an empty
     * string, and an absent count is sent as 0. For example, a null playerCount becomes 0. The
     * platform is always "windows".
     */
    fun toResolveRequest(request: ModelConfigResolveRequest): WindowsModelCenterResolveRequest =
        WindowsModelCenterResolveRequest(
            platform = "windows",
            appVersion = request.appVersionName,
            currentPackageId = request.currentPackage.packageId,
            currentPackageVersion = request.currentPackage.packageVersion,
            currentPackageDigest = request.currentPackage.packageDigest,
            game = WindowsModelCenterGameContext(
                gameName = request.gameName.orEmpty(),
                gameMode = request.gameMode.orEmpty(),
                playerCount = request.playerCount ?: 0,
                deckCount = request.deckCount ?: 0,
            ),
        )

    fun toResolveResult(
        response: WindowsModelCenterResolveResponse,
        resolvedAtMs: Long,
    ): ModelConfigResolveResult {
        // This fixed order (PACKED_320, PACKED_640, FULL_FALLBACK) sets the order of the resulting
        // routes. It also sets which route wins when the primary artifact is chosen.
        val packages = listOf(
            ModelRouteKey.PACKED_320 to response.strategy?.modelRoutes?.packed320,
            ModelRouteKey.PACKED_640 to response.strategy?.modelRoutes?.packed640,
            ModelRouteKey.FULL_FALLBACK to response.strategy?.modelRoutes?.fullFallback,
        )
        // Routes missing from the response are dropped, so the list holds zero to three entries.
        val routes = packages.mapNotNull { (routeKey, item) ->
            item?.toRoute(routeKey)
        }
        // The search stops at the first route, in the order above, that has an artifact with a
        // non-blank downloadUrl. For example, if packed320 has only blank URLs and packed640 has
        // one usable URL, the directive carries PACKED_640's wireValue. The result is null when no
        // route qualifies.
        val primaryArtifact = packages.firstNotNullOfOrNull { (routeKey, item) ->
            item?.artifacts?.firstOrNull { it.downloadUrl.isNotBlank() }?.let {
                // The digest prefers plainSha256 and falls back to sha256 only when plainSha256 is
                // blank.
                WindowsRemoteModelDirective(
                    routeKey = routeKey.wireValue,
                    artifactUrl = it.downloadUrl,
                    digest = it.plainSha256.ifBlank { it.sha256 },
                )
            }
        }
        // decide may receive null here. Its diagnosticProperties and reason both feed the
        // diagnostics map below.
        val directive = WindowsRemoteModelPolicy.decide(primaryArtifact)
        // A blank package digest becomes a null strategyContentDigest. In the diagnostics map,
        // selectionId and remoteModelDecisionReason override any same-named policy entries,
        // because the right-hand map wins in a plus.
        return ModelConfigResolveResult(
            source = "windows_model_center",
            resolvedAtMs = resolvedAtMs,
            strategyId = response.strategy?.strategyId,
            strategyVersion = response.strategy?.strategyVersion,
            strategyContentDigest = response.packageInfo.packageDigest.takeIf(String::isNotBlank),
            routes = routes,
            runtimes = response.packageInfo.runtimeChain.map {
                // Runtimes keep the response's order, and their priority values are copied
                // unchanged.
                ModelRuntimeDescriptor(
                    runtimeId = it.runtimeId,
                    framework = it.framework,
                    backend = it.backend,
                    precision = it.precision,
                    priority = it.priority,
                )
            },
            diagnostics = directive.diagnosticProperties + mapOf(
                "selectionId" to response.selectionId,
                "remoteModelDecisionReason" to directive.reason,
            ),
        )
    }

    /**
     * A blank packageId or packageDigest becomes null. targetSize is taken only from a positive
     * inputWidth, so a zero, negative or missing width gives null.
     */
    private fun WindowsModelCenterPackage.toRoute(routeKey: ModelRouteKey): ModelRouteDescriptor =
        ModelRouteDescriptor(
            routeKey = routeKey,
            modelId = packageId.takeIf(String::isNotBlank),
            targetSize = modelSpec?.inputWidth?.takeIf { it > 0 },
            checksum = packageDigest.takeIf(String::isNotBlank),
        )
}
