/*
 * Drains the diagnostic spool by uploading each pending segment as a zip bundle followed by a JSON
 * index that describes it. For each segment the spool store is marked uploading, a user id is
 * resolved, object keys are bound, and the bundle is built and uploaded. The index is then
 * assembled from the session snapshot, the manifest and recorded event payloads, written into the
 * segment directory and uploaded. Only after both uploads succeed is the segment marked uploaded
 * and deleted. Any failure is recorded on the segment and returned as an unsuccessful outcome,
 * except that cancellation is rethrown.
 */
package com.velvitix.windows.app.diagnostics

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import kotlin.coroutines.cancellation.CancellationException

/**
 * Holds the spool store and uploader used for every segment. currentUserId is consulted only when
 * the session snapshot has no usable user id. The default Gson pretty-prints the index JSON.
 */
class WindowsDiagnosticUploadDispatcher(
    private val spoolStore: WindowsDiagnosticSpoolStore,
    private val uploader: WindowsDiagnosticObjectUploader,
    private val currentUserId: () -> String?,
    private val gson: Gson = GsonBuilder().setPrettyPrinting().create(),
) {
    /**
     * Segments are handled one at a time, in the order pendingSegments returns them, giving one
     * outcome per segment. A failed upload does not stop the others, but an exception from
     * markUploading or a rethrown cancellation ends the whole drain.
     */
    suspend fun drainPendingSegments(): List<WindowsDiagnosticUploadOutcome> {
        return spoolStore.pendingSegments().map { segment -> drainOne(segment) }
    }

    private suspend fun drainOne(segment: WindowsDiagnosticSegmentDescriptor): WindowsDiagnosticUploadOutcome {
        // This call sits outside runCatching, so an exception here is not recorded through
        // markFailed and propagates to the caller.
        spoolStore.markUploading(segment)
        return runCatching {
            val session = spoolStore.readSession(segment)
            // The user id falls back from the session's userId to the current user and then to
            // "unknown_user", and blank values are skipped. For example, a session userId of ""
            // with currentUserId returning null yields "unknown_user".
            val uid = session?.userId?.takeIf { it.isNotBlank() }
                ?: currentUserId.invoke()?.takeIf { it.isNotBlank() }
                ?: "unknown_user"
            // Candidate keys are built from uid, sessionId, segmentId and the file name, but the
            // code uses the targets the store returns. A null key fails requireNotNull, and the
            // resulting IllegalArgumentException ends up in getOrElse as a failed outcome.
            val targets = spoolStore.bindUploadObjectKeys(
                segment = segment,
                bundleKey = uploader.objectKey(uid, segment.sessionId, segment.segmentId, BUNDLE_FILE),
                indexKey = uploader.objectKey(uid, segment.sessionId, segment.segmentId, INDEX_FILE),
            )
            val bundleKey = requireNotNull(targets.bundleObjectKey)
            val indexObjectKey = requireNotNull(targets.indexObjectKey)
            val bundle = spoolStore.buildBundle(segment)
            val manifest = requireNotNull(spoolStore.readManifest(segment))
            // The bundle is uploaded before the index, so the URL the uploader returns can be
            // recorded in the index.
            val bundleUrl = uploader.uploadFile(
                bundle,
                bundleKey,
                "application/zip",
            )
            val index = buildIndex(
                uid = uid,
                session = session,
                manifest = manifest,
                bundle = bundle,
                bundleObjectKey = bundleKey,
                bundleUrl = bundleUrl,
                metadataObjectKey = indexObjectKey,
                segment = segment,
            )
            // The index is written as segment_index.json inside the segment's own directory before
            // upload, replacing any file left there by an earlier attempt.
            val tempIndex = segment.segmentDir.resolve(INDEX_FILE)
            Files.newBufferedWriter(tempIndex, StandardCharsets.UTF_8).use { writer ->
                gson.toJson(index, writer)
            }
            uploader.uploadFile(tempIndex, indexObjectKey, "application/json")
            // Marking the segment uploaded and deleting it happen only after both uploads succeed.
            // If deleteSegment throws, getOrElse still calls markFailed on a segment already
            // marked uploaded.
            spoolStore.markUploaded(segment)
            spoolStore.deleteSegment(segment)
            WindowsDiagnosticUploadOutcome(
                sessionId = segment.sessionId,
                segmentId = segment.segmentId,
                success = true,
                bundleObjectKey = bundleKey,
                metadataObjectKey = indexObjectKey,
            )
        }.getOrElse { throwable ->
            val message = (throwable.message ?: throwable::class.java.simpleName).take(500)
            // The message is capped at 500 characters, falling back to the exception's class name.
            // runCatching also catches CancellationException, so the segment is marked failed
            // first and the exception is then rethrown to keep coroutine cancellation working.
            spoolStore.markFailed(segment, message)
            if (throwable is CancellationException) throw throwable
            WindowsDiagnosticUploadOutcome(
                sessionId = segment.sessionId,
                segmentId = segment.segmentId,
                success = false,
                errorMessage = message,
            )
        }
    }

    /**
     * Builds a flat, insertion-ordered map, so the JSON keys follow this order. When session is
     * null, every session-derived field is null, while routePackages and tags become empty lists.
     * The uid is written under both "uid" and "userId".
     */
    private fun buildIndex(
        uid: String,
        session: WindowsDiagnosticSessionSnapshot?,
        manifest: WindowsDiagnosticManifest,
        bundle: Path,
        bundleObjectKey: String,
        bundleUrl: String,
        metadataObjectKey: String,
        segment: WindowsDiagnosticSegmentDescriptor,
    ): Map<String, Any?> {
        // These lookups read the payloads of the last recorded events with these names. Together
        // with the frame counts below, they are the three sources countMap chooses from.
        val modelEval = spoolStore.readLastEventPayload(segment, "model_eval_result_summary")
        val routeAggregate = spoolStore.readLastEventPayload(segment, "route_pipeline_aggregated")
        val frameCounts = spoolStore.routePipelineFrameCounts(segment)
        return linkedMapOf(
            "schemaVersion" to 1,
            "sessionId" to manifest.sessionId,
            "segmentId" to manifest.segmentId,
            "uid" to uid,
            "userId" to uid,
            "userPhone" to session?.userPhone,
            "startedAtMs" to session?.startedAtMs,
            "segmentCreatedAtMs" to manifest.createdAtMs,
            "segmentSealedAtMs" to manifest.sealedAtMs,
            "segmentReason" to manifest.segmentReason,
            "lastFrameAtMs" to manifest.lastFrameAtMs,
            "eventCount" to manifest.eventCount,
            "sampledFrameCount" to manifest.sampledFrameCount,
            "uploadAttempts" to manifest.uploadAttempts,
            "bundleFileName" to BUNDLE_FILE,
            "bundleSizeBytes" to Files.size(bundle),
            "bundleObjectKey" to bundleObjectKey,
            "bundleUrl" to bundleUrl,
            "metadataFileName" to INDEX_FILE,
            "metadataObjectKey" to metadataObjectKey,
            "videoFileName" to manifest.videoFileName,
            "appVersion" to session?.appVersion,
            "appVersionCode" to session?.appVersionCode,
            "buildType" to session?.buildType,
            "manufacturer" to session?.manufacturer,
            "brand" to session?.brand,
            "model" to session?.model,
            "marketingName" to session?.marketingName,
            "romName" to session?.romName,
            "romVersion" to session?.romVersion,
            "sdkInt" to session?.sdkInt,
            "osVersion" to session?.osVersion,
            "batteryLevel" to session?.batteryLevel,
            "isCharging" to session?.isCharging,
            "isPowerSaveMode" to session?.isPowerSaveMode,
            "gameName" to session?.gameName,
            "gameMode" to session?.gameMode,
            "playerCount" to session?.playerCount,
            "deckCount" to session?.deckCount,
            "useLuaEngine" to session?.useLuaEngine,
            "luaScriptSource" to session?.luaScriptSource,
            "luaVersion" to session?.luaVersion,
            "luaChecksum" to session?.luaChecksum,
            "modelSelectionId" to session?.modelSelectionId,
            "modelSelectionSource" to session?.modelSelectionSource,
            "modelPackageId" to session?.modelPackageId,
            "modelPackageVersion" to session?.modelPackageVersion,
            "modelPackageDigest" to session?.modelPackageDigest,
            "modelType" to session?.modelType,
            "modelFramework" to session?.modelFramework,
            "modelBackend" to session?.modelBackend,
            "processingPipeline" to session?.processingPipeline,
            "strategyPackageId" to session?.strategyPackageId,
            "strategyPackageVersion" to session?.strategyPackageVersion,
            "strategyPackageKind" to session?.strategyPackageKind,
            "strategyId" to session?.strategyId,
            "strategyVersion" to session?.strategyVersion,
            "strategyContentDigest" to session?.strategyContentDigest,
            "preprocessFps" to session?.preprocessFps,
            "preprocessLuaId" to session?.preprocessLuaId,
            "preprocessLuaChecksum" to session?.preprocessLuaChecksum,
            "preprocessLuaArtifactId" to session?.preprocessLuaArtifactId,
            "preprocessLuaArtifactVersion" to session?.preprocessLuaArtifactVersion,
            "preprocessLuaArtifactChecksum" to session?.preprocessLuaArtifactChecksum,
            "preprocessLuaArtifactPresent" to session?.preprocessLuaArtifactPresent,
            "labelSetId" to session?.labelSetId,
            "classOrderDigest" to session?.classOrderDigest,
            "preprocessOutputContract" to session?.preprocessOutputContract,
            "coordinateContract" to session?.coordinateContract,
            "deploymentAssignmentId" to session?.deploymentAssignmentId,
            "slotKey" to session?.slotKey,
            "environment" to session?.environment,
            "routePackages" to (session?.routePackages ?: emptyList<String>()),
            "source" to session?.diagnosticSource,
            "tags" to (session?.diagnosticTags ?: emptyList<String>()),
            "evaluationRunId" to session?.evaluationRunId,
            "pipelineMode" to session?.evaluationPipelineMode,
            "videoId" to session?.evaluationVideoId,
            "modelEvalReportName" to session?.modelEvalReportName,
            "routeCounts" to countMap(modelEval, "routeCounts", routeAggregate, "planCountByType", frameCounts.routeCounts),
            "planCounts" to countMap(modelEval, "planCounts", routeAggregate, "planDecisionCountByType", frameCounts.planCounts),
            "fallbackCounts" to countMap(modelEval, "fallbackCounts", routeAggregate, "fallbackCountByReason", frameCounts.fallbackCounts),
        )
    }

    /**
     * Picks the first non-empty count map in this order: the model eval summary, then the route
     * aggregate, then the frame counts, which are returned even when empty. For example, an empty
     * routeCounts with planCountByType {"a": 2} yields {"a": 2}.
     */
    private fun countMap(
        preferred: Map<String, Any?>?,
        preferredKey: String,
        aggregate: Map<String, Any?>?,
        aggregateKey: String,
        frameCounts: Map<String, Int>,
    ): Map<String, Int> {
        val preferredValue = countMapFromMap(preferred?.get(preferredKey))
        if (preferredValue.isNotEmpty()) return preferredValue
        val aggregateValue = countMapFromMap(aggregate?.get(aggregateKey))
        if (aggregateValue.isNotEmpty()) return aggregateValue
        return frameCounts
    }

    /**
     * A value that is not a map yields an empty map. Entries whose value is not a Number are
     * dropped, and numbers are truncated by toInt, so 3.7 becomes 3. Keys are stringified, and if
     * two keys give the same string, the later entry wins in toMap.
     */
    private fun countMapFromMap(value: Any?): Map<String, Int> {
        val raw = value as? Map<*, *> ?: return emptyMap()
        return raw.entries.mapNotNull { (key, number) ->
            val count = (number as? Number)?.toInt() ?: return@mapNotNull null
            key.toString() to count
        }.toMap()
    }

    companion object {
        /**
         * These names serve as the file-name part of both object keys and also appear in the index
         * fields. INDEX_FILE is also the local file written before upload.
         */
        private const val BUNDLE_FILE = "segment_bundle.zip"
        private const val INDEX_FILE = "segment_index.json"
    }
}
