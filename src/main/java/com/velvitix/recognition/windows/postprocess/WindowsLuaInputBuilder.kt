/*
 * Builds the map a Lua script receives as input for one recognition frame. build calls each
 * injected provider once per call: the config, an area snapshot sized to the observation image,
 * the runtime config and OCR availability. It then turns each recognized card and each relative
 * rectangle into a plain map with Double coordinates. Observation metadata is merged last.
 */
package com.velvitix.recognition.windows.postprocess

import com.velvitix.recognition.core.inference.RecognizedCardModel
import com.velvitix.recognition.core.inference.UnifiedJokerPolicy
import com.velvitix.recognition.core.pipeline.RecognitionObservation
import com.velvitix.recognition.core.preprocess.NativeRelativeRect
import com.velvitix.recognition.core.preprocess.ObservationAreaCoverage
import com.velvitix.recognition.windows.lua.WindowsLuaNativeApi
import com.velvitix.recognition.windows.preprocess.WindowsRecognitionAreaSnapshot

/**
 * By default, the builder uses a fresh default config, an empty area snapshot, the vote policy's
 * current Lua runtime config and the native OCR availability check.
 */
class WindowsLuaInputBuilder(
    private val configProvider: () -> WindowsLuaInputConfig = { WindowsLuaInputConfig() },
    private val areaSnapshotProvider: (Int, Int) -> WindowsRecognitionAreaSnapshot = { _, _ ->
        WindowsRecognitionAreaSnapshot.empty()
    },
    private val runtimeConfigProvider: () -> Map<String, Any?> =
        WindowsInferenceConfirmationVotePolicy::currentLuaRuntimeConfig,
    private val ocrAvailableProvider: () -> Boolean = WindowsLuaNativeApi::isOcrAvailable
) {
    fun build(
        observation: RecognitionObservation,
        persistedState: Map<String, Any?>?,
        frameCounter: Long,
        includeExpectedHandCount: Boolean = true
    ): Map<String, Any?> {
        val config = configProvider()
        val unifiedJokers = UnifiedJokerPolicy.isEnabled(config.gameName, config.gameMode)
        val areaSnapshot = areaSnapshotProvider(observation.imageWidth, observation.imageHeight)
        // The value is kept only when the flag is set and the count is positive. A count of 0 or
        // -2, or a false flag, gives null, so the key is still present with a null value.
        val expectedHandCount = config.expectedHandCount?.takeIf { includeExpectedHandCount && it > 0 }
        // Image size is sent twice: as Doubles inside image_size and as Ints in image_width and
        // image_height. configurable_show_cards is true only when the diagnostics value is exactly
        // Boolean true.
        val input = linkedMapOf<String, Any?>(
            "recognized_pts" to observation.recognizedCards.map { card -> toLuaRecognizedPoint(card, unifiedJokers) },
            "areas" to areaSnapshot.areas.mapKeys { (areaType, _) -> ObservationAreaCoverage.toLuaAreaKey(areaType) }
                .mapValues { (_, rect) -> toLuaRect(rect) },
            "ocr_areas_gong" to areaSnapshot.ocrAreasGong.map { rect -> toLuaRect(rect) },
            "ocr_areas_liang_pai" to areaSnapshot.ocrAreasLiangPai.map { rect -> toLuaRect(rect) },
            "state" to persistedState,
            "game_name" to config.gameName,
            "game_mode" to config.gameMode,
            "player_count" to config.playerCount,
            "deck_count" to config.deckCount,
            "expected_hand_count" to expectedHandCount,
            "play_mode" to config.playMode,
            "sub_mode" to config.subMode,
            "custom_mode_name" to config.customModeName,
            "show_played_card_record" to config.showPlayedCardRecord,
            "quick_black_screen_bypass" to config.quickBlackScreenBypass,
            "card_config" to config.cardConfig,
            "image_size" to mapOf(
                "width" to observation.imageWidth.toDouble(),
                "height" to observation.imageHeight.toDouble()
            ),
            "image_width" to observation.imageWidth,
            "image_height" to observation.imageHeight,
            "runtime_config" to runtimeConfigProvider(),
            "runtime_capabilities" to mapOf(
                "card_suit" to true,
                "wild_joker" to true,
                "configurable_show_cards" to (areaSnapshot.diagnostics["show_card_configurable"] == true)
            ),
            "frame_counter" to frameCounter,
            "ocr_available" to ocrAvailableProvider(),
            "game_config_source" to areaSnapshot.source,
            "area_config_versions" to areaSnapshot.versions
        )
        // putAll replaces any key already built above when the metadata map uses the same name.
        input.putAll(observation.metadata.toLuaObservationMap())
        return input
    }

    // Produces one card map. Optional fields are left out entirely rather than set to null.
    private fun toLuaRecognizedPoint(card: RecognizedCardModel, unifiedJokers: Boolean): Map<String, Any?> {
        // With unified jokers, wild jokers and both jokers are all reported as "D" without a suit.
        val isUnifiedJoker = unifiedJokers && (card.isWildJoker || card.originalLabel == "D" || card.originalLabel == "X")
        // Under unified jokers, a wild joker, "D" or "X" all become "D". For example, "X" yields
        // base_card "D", while original_label still holds "X".
        val effectiveLabel = if (isUnifiedJoker) "D" else card.originalLabel
        val map = linkedMapOf<String, Any?>(
            "base_card" to toLuaBaseCard(effectiveLabel),
            "colored_card" to effectiveLabel,
            "label" to if (isUnifiedJoker) "大王" else card.label,
            "original_label" to card.originalLabel,
            "confidence" to card.confidence.toDouble(),
            "bounds" to mapOf(
                "x" to card.bounds.x.toDouble(),
                "y" to card.bounds.y.toDouble(),
                "w" to card.bounds.width.toDouble(),
                "h" to card.bounds.height.toDouble()
            )
        )
        // Each of these source fields is added only when it is non-null and not blank.
        card.sourceTrackId?.takeIf(String::isNotBlank)?.let { map["track_id"] = it }
        card.sourceRegionId?.takeIf(String::isNotBlank)?.let { map["source_region_id"] = it }
        card.sourceAreaType?.takeIf(String::isNotBlank)?.let { map["source_area_type"] = it }
        // The suit is dropped for unified jokers, so every unified joker looks the same to Lua.
        card.suit?.takeIf { !isUnifiedJoker && it.isNotBlank() }?.let { map["suit"] = it }
        // The wild_joker flag is set only when unified jokers are on. Otherwise, a wild joker
        // keeps its own label and gets no flag.
        if (unifiedJokers && card.isWildJoker) {
            map["wild_joker"] = true
        }
        return map
    }

    // Strips a leading R or B from labels of two or more characters. "R10" gives "10" and "BA"
    // gives "A", but a bare "R" stays "R".
    private fun toLuaBaseCard(rawLabel: String): String =
        when {
            rawLabel.length >= 2 && (rawLabel[0] == 'R' || rawLabel[0] == 'B') -> rawLabel.substring(1)
            rawLabel == "D" -> "D"
            rawLabel == "X" -> "X"
            else -> rawLabel
        }

    // Maps a relative rectangle to x, y, w and h keys, using the rectangle's own Double values.
    private fun toLuaRect(rect: NativeRelativeRect): Map<String, Double> =
        mapOf(
            "x" to rect.x,
            "y" to rect.y,
            "w" to rect.width,
            "h" to rect.height
        )
}
