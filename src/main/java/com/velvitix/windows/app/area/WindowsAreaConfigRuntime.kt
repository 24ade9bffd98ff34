/*
 * Keeps four kinds of encrypted area configuration in memory and in a persistent store, and turns
 * them into recognition areas for each frame. refresh fetches every kind from the source, merges
 * non-blank results over the existing blobs, saves them and drops the decoded schemas so the next
 * lookup decodes again. resolve and freezeForSession load blobs from the store when memory is
 * empty, decrypt and JSON-decode each kind once, and cache the result. Resolving a frame picks
 * schemas by game name, mode, player count and aspect ratio, maps them through the mapper,
 * converts rectangles and attaches diagnostics. Decryption or parsing errors are recorded per kind
 * rather than thrown, and leave that category empty.
 */
package com.velvitix.windows.app.area

import com.velvitix.recognition.core.area.AreaConfigAreaMapper
import com.velvitix.recognition.core.area.AreaConfigSchemaSelector
import com.velvitix.recognition.core.area.BlockSchema
import com.velvitix.recognition.core.area.CGRectF
import com.velvitix.recognition.core.area.DirectionSchema
import com.velvitix.recognition.core.area.OcrAreaSchema
import com.velvitix.recognition.core.area.OcrSceneType
import com.velvitix.recognition.core.area.ShowCardSchema
import com.velvitix.recognition.core.area.showCardPositions
import com.velvitix.recognition.core.host.EncryptedRecognitionConfigBlob
import com.velvitix.recognition.core.host.EncryptedRecognitionConfigKind
import com.velvitix.recognition.core.host.EncryptedRecognitionConfigSource
import com.velvitix.recognition.core.host.RecognitionPayloadCrypto
import com.velvitix.recognition.core.preprocess.NativeRelativeRect
import com.velvitix.recognition.windows.preprocess.WindowsRecognitionAreaProvider
import com.velvitix.recognition.windows.preprocess.WindowsRecognitionAreaSnapshot
import com.velvitix.recognition.windows.preprocess.WindowsRecognitionGameContext
import com.velvitix.recognition.windows.preprocess.WindowsSessionFreezableAreaProvider
import kotlinx.serialization.json.Json

/**
 * Downloads, decrypts and decodes the four schema collections, caches the
 * encrypted payloads, and resolves them through the AreaConfig mapper.
 */
class WindowsAreaConfigRuntime(
    private val source: EncryptedRecognitionConfigSource,
    private val cacheStore: WindowsAreaConfigCacheStore,
    private val payloadSecret: String = DEFAULT_PAYLOAD_SECRET,
    private val selector: AreaConfigSchemaSelector = AreaConfigSchemaSelector(),
    private val mapper: AreaConfigAreaMapper = AreaConfigAreaMapper(),
    private val json: Json = Json { ignoreUnknownKeys = true },
) : WindowsSessionFreezableAreaProvider {

    // Null until first read from cacheStore or after clearMemoryCache; refresh replaces it with
    // the merged map.
    @Volatile
    private var cachedBlobs: Map<EncryptedRecognitionConfigKind, EncryptedRecognitionConfigBlob>? = null
    // Decoded form of cachedBlobs; reset to null whenever the blobs change so the next resolve
    // decodes again.
    @Volatile
    private var loadedSchemas: LoadedSchemas? = null

    /**
     * Downloads every persisted AreaConfig collection. Failed/empty collections
     * intentionally retain the existing encrypted cache instead of wiping it.
     */
    suspend fun refresh(): WindowsAreaConfigRefreshResult {
        // Starts from the current blobs, loading the store if memory is empty, so kinds that fail
        // or come back blank keep their previous entry. Only this read and the final publish take
        // the lock.
        val current = synchronized(this) { blobs() }.toMutableMap()
        val successes = linkedSetOf<EncryptedRecognitionConfigKind>()
        val failures = linkedMapOf<EncryptedRecognitionConfigKind, String>()
        // Each kind is fetched on its own. An exception is recorded by message or class name. A
        // null or blank payload counts as neither success nor failure and leaves the old blob in
        // place.
        EncryptedRecognitionConfigKind.values().forEach { kind ->
            runCatching { source.fetchEncryptedConfig(kind) }
                .onSuccess { blob ->
                    if (blob != null && blob.encrypted.isNotBlank()) {
                        current[kind] = blob
                        successes += kind
                    }
                }
                .onFailure { failures[kind] = it.message ?: it.javaClass.simpleName }
        }
        // Publishes the merged map, invalidates the decoded schemas and persists, all under the
        // lock that resolve also uses, so resolve sees either the old or the new blobs with
        // matching schemas.
        synchronized(this) {
            cachedBlobs = current.toMap()
            loadedSchemas = null
            cacheStore.save(current)
        }
        // cachedKinds also holds kinds kept from the earlier cache, so it can be larger than
        // refreshedKinds.
        return WindowsAreaConfigRefreshResult(
            refreshedKinds = successes,
            cachedKinds = current.keys,
            failures = failures,
        )
    }

    /** Resolves the cached AreaConfig payloads for one preprocessing frame. */
    @Synchronized
    override fun resolve(
        gameContext: WindowsRecognitionGameContext,
        frameWidth: Int,
        frameHeight: Int,
    ): WindowsRecognitionAreaSnapshot {
        // Decodes on first use after startup, refresh or clearMemoryCache; later frames reuse the
        // same schemas.
        val schemas = loadedSchemas ?: decodeSchemas(blobs()).also { loadedSchemas = it }
        return resolve(schemas, gameContext, frameWidth, frameHeight)
    }

    @Synchronized
    override fun freezeForSession(): WindowsRecognitionAreaProvider {
        val schemas = loadedSchemas ?: decodeSchemas(blobs()).also { loadedSchemas = it }
        // The returned provider captures this schemas instance, so it resolves with the same
        // configuration for the whole session even if refresh or clearMemoryCache runs later.
        return WindowsRecognitionAreaProvider { gameContext, frameWidth, frameHeight ->
            resolve(schemas, gameContext, frameWidth, frameHeight)
        }
    }

    private fun resolve(
        schemas: LoadedSchemas,
        gameContext: WindowsRecognitionGameContext,
        frameWidth: Int,
        frameHeight: Int,
    ): WindowsRecognitionAreaSnapshot {
        // Long side over short side, so orientation does not matter: 1920x1080 and 1080x1920 both
        // give 1.777…. A zero short side is raised to 1 so the division never divides by zero.
        val screenRatio = maxOf(frameWidth, frameHeight).toDouble() /
            minOf(frameWidth, frameHeight).coerceAtLeast(1).toDouble()
        val direction = selector.selectDirectionSchema(
            schemas.direction,
            gameContext.gameName,
            gameContext.gameMode,
            gameContext.playerCount,
            screenRatio,
        )
        val showCard = selector.selectConfiguredShowCardSchema(
            schemas.showCard,
            gameContext.gameName,
            gameContext.gameMode,
            gameContext.playerCount,
            screenRatio,
        )
        // An explicit enabled flag on the selected schema wins. If no schema is selected or
        // enabled is null, the flag is true when gameMode contains the keyword.
        val showCardEnabled = showCard?.schema?.enabled
            ?: gameContext.gameMode.contains(SHOW_CARD_MODE_KEYWORD)
        val block = selector.selectBlockSchema(
            schemas.block,
            gameContext.gameName,
            gameContext.gameMode,
            gameContext.playerCount,
            screenRatio,
        )
        // Holds one selection for every OCR scene type; a scene with no matching schema maps to
        // null rather than being left out.
        val ocrSelections = OcrSceneType.values().associateWith { scene ->
            selector.selectOcrAreaSchema(
                schemas.ocr,
                gameContext.gameName,
                gameContext.gameMode,
                gameContext.playerCount,
                screenRatio,
                scene,
            )?.schema
        }
        val mapped = mapper.mapCurrentSnapshot(
            directionSchema = direction?.schema,
            showCardSchema = showCard?.schema,
            blockSchema = block?.schema,
            ocrSchemasByScene = ocrSelections,
            playerCount = gameContext.playerCount,
            showCardEnabled = showCardEnabled,
            configurableShowCards = true,
        )

        // Keys are flattened to their string values, and rectangles are converted to the native
        // double-based type.
        val currentAreas = mapped.currentAreas
            .mapKeys { it.key.value }
            .mapValues { (_, rect) -> rect.toNativeRect() }
        val blockAreas = mapped.blockAreas.map { it.toNativeRect() }
        // Only the GONG and LIANG_PAI scenes reach the snapshot; a scene without areas becomes an
        // empty list.
        val gongAreas = mapped.ocrAreasByScene[OcrSceneType.GONG].orEmpty()
            .map { it.toNativeRect() }
        val liangPaiAreas = mapped.ocrAreasByScene[OcrSceneType.LIANG_PAI].orEmpty()
            .map { it.toNativeRect() }
        // source reports "empty" whenever no direction schemas were decoded, whatever the other
        // kinds hold. linkedMapOf keeps the diagnostics in insertion order.
        return WindowsRecognitionAreaSnapshot(
            areas = currentAreas,
            blockAreas = blockAreas,
            ocrAreasGong = gongAreas,
            ocrAreasLiangPai = liangPaiAreas,
            source = if (schemas.direction.isEmpty()) "empty" else "encrypted_config_cache",
            versions = schemas.versions,
            diagnostics = linkedMapOf(
                "screen_ratio" to screenRatio,
                "direction_selection" to direction?.reason?.name,
                "show_card_enabled" to showCardEnabled,
                "show_card_selection" to showCard?.reason?.name,
                "show_card_configurable" to (showCard?.schema?.enabled != null),
                "show_card_areas" to mapped.currentAreas.keys
                    .map { it.value }
                    .filter { it.endsWith("ShowCard") },
                "show_card_rejected_positions" to run {
                    // Lists positions that the enabled show-card schema declares but for which the
                    // mapper produced no area. A missing schema, or one whose enabled is not true,
                    // reports none.
                    val schema = showCard?.schema
                    if (schema == null || schema.enabled != true) {
                        emptyList()
                    } else {
                        schema.position.showCardPositions().keys
                            .filter { it !in mapped.currentAreas }
                            .map { it.value }
                    }
                },
                "block_selection" to block?.reason?.name,
                "area_count" to mapped.currentAreas.size,
                "block_area_count" to mapped.blockAreas.size,
                "ocr_gong_count" to gongAreas.size,
                "ocr_liang_pai_count" to liangPaiAreas.size,
                "decode_failures" to schemas.failures,
            ),
        )
    }

    // The next resolve reloads blobs from cacheStore and decodes them again; providers already
    // frozen keep their captured schemas.
    @Synchronized
    fun clearMemoryCache() {
        cachedBlobs = null
        loadedSchemas = null
    }

    // Loads from the store at most once per cache reset. Every caller holds the instance lock, so
    // the load and the assignment do not interleave.
    private fun blobs(): Map<EncryptedRecognitionConfigKind, EncryptedRecognitionConfigBlob> =
        cachedBlobs ?: cacheStore.load().also { cachedBlobs = it }

    // Each kind decodes on its own. A kind absent from blobs yields an empty list with no failure
    // entry, while a decrypt or JSON error yields an empty list plus a failure keyed by kind id.
    // versions covers every cached kind, including ones that failed to decode.
    private fun decodeSchemas(
        blobs: Map<EncryptedRecognitionConfigKind, EncryptedRecognitionConfigBlob>,
    ): LoadedSchemas {
        val failures = linkedMapOf<String, String>()
        val directions = decode(blobs, failures, EncryptedRecognitionConfigKind.DIRECTION) {
            json.decodeFromString<List<DirectionSchema>>(it)
        } ?: emptyList()
        val showCards = decode(blobs, failures, EncryptedRecognitionConfigKind.SHOW_CARD) {
            json.decodeFromString<List<ShowCardSchema>>(it)
        } ?: emptyList()
        val blocks = decode(blobs, failures, EncryptedRecognitionConfigKind.BLOCK) {
            json.decodeFromString<List<BlockSchema>>(it)
        } ?: emptyList()
        val ocrAreas = decode(blobs, failures, EncryptedRecognitionConfigKind.OCR_AREA) {
            json.decodeFromString<List<OcrAreaSchema>>(it)
        } ?: emptyList()
        return LoadedSchemas(
            direction = directions,
            showCard = showCards,
            block = blocks,
            ocr = ocrAreas,
            versions = blobs.mapKeys { it.key.id }.mapValues { it.value.version },
            failures = failures,
        )
    }

    // Returns null both for an absent kind and for a decryption error; only the error writes to
    // failures.
    private fun decrypted(
        blobs: Map<EncryptedRecognitionConfigKind, EncryptedRecognitionConfigBlob>,
        failures: MutableMap<String, String>,
        kind: EncryptedRecognitionConfigKind,
    ): String? {
        val blob = blobs[kind] ?: return null
        return runCatching {
            RecognitionPayloadCrypto.decryptAesGcm(payloadSecret, blob.encrypted)
        }.onFailure {
            failures[kind.id] = it.message ?: it.javaClass.simpleName
        }.getOrNull()
    }

    // A decryption failure returns early, before the decoder runs, so failures gets at most one
    // entry per kind.
    private fun <T> decode(
        blobs: Map<EncryptedRecognitionConfigKind, EncryptedRecognitionConfigBlob>,
        failures: MutableMap<String, String>,
        kind: EncryptedRecognitionConfigKind,
        decoder: (String) -> T,
    ): T? {
        val raw = decrypted(blobs, failures, kind) ?: return null
        return runCatching { decoder(raw) }
            .onFailure { failures[kind.id] = it.message ?: it.javaClass.simpleName }
            .getOrNull()
    }

    // The defaults describe an empty configuration with no versions or failures.
    private data class LoadedSchemas(
        val direction: List<DirectionSchema> = emptyList(),
        val showCard: List<ShowCardSchema> = emptyList(),
        val block: List<BlockSchema> = emptyList(),
        val ocr: List<OcrAreaSchema> = emptyList(),
        val versions: Map<String, String> = emptyMap(),
        val failures: Map<String, String> = emptyMap(),
    )

    // Widens each field to Double with no scaling, so values keep the same units the mapper
    // produced.
    private fun CGRectF.toNativeRect(): NativeRelativeRect =
        NativeRelativeRect(x = x.toDouble(), y = y.toDouble(), width = width.toDouble(), height = height.toDouble())

    companion object {
        const val DEFAULT_PAYLOAD_SECRET = "<payload-secret>"
        /**
         * Used only when the selected show-card schema leaves enabled unset, and matched as a
         * substring of gameMode.
         */
        private const val SHOW_CARD_MODE_KEYWORD = "双明"
    }
}
