/*
 * Turns the current area configuration schemas into relative rectangles keyed by area type for a
 * given player count. mapCurrentSnapshot drives the flow. It takes direction areas from
 * mapDirectionAreas and adds show-card areas from mapShowCardAreas only when showing cards is
 * enabled. It then pairs these with block rectangles and per-scene OCR rectangles. The class holds
 * no state, and mapAndroidOrigins is a separate lookup over the same direction schema.
 */
package com.velvitix.recognition.core.area

import com.velvitix.recognition.core.card.PlayerPosition

/**
 * core 内统一的纯数据映射服务。
 */
class AreaConfigAreaMapper {

    /**
     * 输入都是"当前快照"。
     * showCardSchema 只在 showCardEnabled=true 时消费。
     * configurableShowCards=true 时按玩家人数使用该人数专属方位；false 时保留旧版 opposite 语义。
     * 不读取任何 pending 字段。
     */
    fun mapCurrentSnapshot(
        directionSchema: DirectionSchema?,
        showCardSchema: ShowCardSchema?,
        blockSchema: BlockSchema?,
        ocrSchemasByScene: Map<OcrSceneType, OcrAreaSchema?>,
        playerCount: Int,
        showCardEnabled: Boolean,
        configurableShowCards: Boolean = false
    ): AreaConfigMappedSnapshot {
        val directionMapping = mapDirectionAreas(directionSchema, playerCount)
        // The direction areas are copied into a mutable map so show-card entries can be added
        // while directionMapping.areas is returned unchanged alongside it.
        val areas = directionMapping.areas.toMutableMap()
        if (showCardEnabled) {
            // putAll lets a show-card entry replace any direction entry with the same key.
            areas.putAll(mapShowCardAreas(showCardSchema, playerCount, configurableShowCards))
        }
        // Scenes whose schema is null are dropped from ocrAreasByScene instead of being mapped to
        // an empty list, while a null block schema gives an empty list.
        return AreaConfigMappedSnapshot(
            directionMapping = directionMapping,
            currentAreas = areas,
            blockAreas = mapBlockAreas(blockSchema),
            ocrAreasByScene = ocrSchemasByScene.mapNotNull { (sceneType, schema) ->
                schema?.let { sceneType to mapOcrAreas(it) }
            }.toMap()
        )
    }

    /**
     * 根据当前人数映射方向配置中的真实玩家位置与手牌区域。
     */
    fun mapDirectionAreas(schema: DirectionSchema?, playerCount: Int): DirectionAreaMapping {
        // A missing schema and a schema for another player count both give no areas. Only the
        // mismatch sets the flag to true, so callers can tell the two cases apart.
        if (schema == null) return DirectionAreaMapping(emptyMap(), false)
        if (schema.player_num != playerCount) {
            return DirectionAreaMapping(emptyMap(), true)
        }

        val areas = mutableMapOf<AreaType, CGRectF>()
        // The dealer seat yields two rectangles: its own area and its hand area.
        schema.position.dealer?.let {
            areas[AreaType.DEALER] = it.toCGRectF()
            areas[AreaType.DEALER_HAND] = it.handAreaRect.toCGRectF()
        }

        // Which seat keys are read depends on the count. With 5 players, an opposite entry in the
        // schema is ignored and left1, left2, right1 and right2 are used. Counts outside 2 to 6
        // fall back to the 4-player set.
        when (playerCount) {
            2 -> {
                schema.position.opposite?.let { areas[AreaType.OPPOSITE] = it.toCGRectF() }
            }

            3 -> {
                schema.position.previous?.let { areas[AreaType.PREVIOUS] = it.toCGRectF() }
                schema.position.next?.let { areas[AreaType.NEXT] = it.toCGRectF() }
            }

            4 -> {
                schema.position.previous?.let { areas[AreaType.PREVIOUS] = it.toCGRectF() }
                schema.position.next?.let { areas[AreaType.NEXT] = it.toCGRectF() }
                schema.position.opposite?.let { areas[AreaType.OPPOSITE] = it.toCGRectF() }
            }

            5 -> mapSides(schema.position, areas, includeOpposite = false)
            6 -> mapSides(schema.position, areas, includeOpposite = true)
            else -> {
                schema.position.previous?.let { areas[AreaType.PREVIOUS] = it.toCGRectF() }
                schema.position.next?.let { areas[AreaType.NEXT] = it.toCGRectF() }
                schema.position.opposite?.let { areas[AreaType.OPPOSITE] = it.toCGRectF() }
            }
        }

        // The bottom card area is added for every schema whose count matches, whatever the player
        // count.
        areas[AreaType.BOTTOM_CARD] = schema.bottom_card_area.toCGRectF()
        return DirectionAreaMapping(areas, false)
    }

    /**
     * Fills the side seats for 5- and 6-player tables; opposite is included only for 6.
     */
    private fun mapSides(
        position: PlayerPositionConfig,
        areas: MutableMap<AreaType, CGRectF>,
        includeOpposite: Boolean
    ) {
        position.left1?.let { areas[AreaType.LEFT1] = it.toCGRectF() }
        position.left2?.let { areas[AreaType.LEFT2] = it.toCGRectF() }
        if (includeOpposite) position.opposite?.let { areas[AreaType.OPPOSITE] = it.toCGRectF() }
        position.right1?.let { areas[AreaType.RIGHT1] = it.toCGRectF() }
        position.right2?.let { areas[AreaType.RIGHT2] = it.toCGRectF() }
    }

    /**
     * configurableShowCards=false 保持 AreaType.OPPOSITE_SHOW_CARD 旧语义；
     * configurableShowCards=true 根据玩家人数使用：
     * 2 人 OPPOSITE_SHOW_CARD；3 人上一家/下一家；4 人上一家/对家/下一家；5/6 人左侧与右侧，6 人另加对家。
     */
    fun mapShowCardAreas(
        schema: ShowCardSchema?,
        playerCount: Int = schema?.player_num ?: 4,
        configurableShowCards: Boolean = false
    ): Map<AreaType, CGRectF> {
        // playerCount defaults to the schema's own count, or 4 when the schema is null, though a
        // null schema returns here anyway.
        if (schema == null) return emptyMap()
        val areas = mutableMapOf<AreaType, CGRectF>()
        // The per-count rules apply only when configurable mode is on and the schema states
        // enabled. A null enabled falls through to the legacy branch even in configurable mode.
        if (configurableShowCards && schema.enabled != null) {
            // A disabled schema, or one built for another player count, yields nothing rather than
            // the legacy opposite area.
            if (schema.enabled != true || schema.player_num != playerCount) return emptyMap()
            val allowedTypes = when (playerCount) {
                2 -> setOf(AreaType.OPPOSITE_SHOW_CARD)
                3 -> setOf(AreaType.PREVIOUS_SHOW_CARD, AreaType.NEXT_SHOW_CARD)
                4 -> setOf(
                    AreaType.PREVIOUS_SHOW_CARD,
                    AreaType.OPPOSITE_SHOW_CARD,
                    AreaType.NEXT_SHOW_CARD
                )
                5, 6 -> buildSet {
                    add(AreaType.LEFT1_SHOW_CARD)
                    add(AreaType.LEFT2_SHOW_CARD)
                    if (playerCount == 6) add(AreaType.OPPOSITE_SHOW_CARD)
                    add(AreaType.RIGHT1_SHOW_CARD)
                    add(AreaType.RIGHT2_SHOW_CARD)
                }
                else -> emptySet()
            }
            // Each allowed rectangle must be finite, start at or above 0 and fit inside the unit
            // frame. For example, relativeX 0.8 with width 0.3 ends at 1.1, so that seat is
            // skipped while other seats are still kept.
            schema.position.showCardPositions()
                .filterKeys { it in allowedTypes }
                .forEach { (type, position) ->
                    if (position.relativeX.isFinite() &&
                        position.relativeY.isFinite() &&
                        position.relativeWidth.isFinite() &&
                        position.relativeHeight.isFinite() &&
                        position.relativeX >= 0.0 &&
                        position.relativeY >= 0.0 &&
                        position.relativeWidth > 0.0 &&
                        position.relativeHeight > 0.0 &&
                        position.relativeX + position.relativeWidth <= 1.0 &&
                        position.relativeY + position.relativeHeight <= 1.0
                    ) {
                        areas[type] = position.toCGRectF()
                    }
                }
        } else {
            // Legacy mode maps only the opposite seat, whatever the player count.
            schema.position.opposite?.let {
                areas[AreaType.OPPOSITE_SHOW_CARD] = it.toCGRectF()
            }
        }
        return areas
    }

    fun mapBlockAreas(schema: BlockSchema?): List<CGRectF> =
        schema?.position?.map { it.toCGRectF() } ?: emptyList()

    fun mapOcrAreas(schema: OcrAreaSchema?): List<CGRectF> =
        schema?.position?.map { it.toCGRectF() } ?: emptyList()

    /**
     * Only the left, right and opposite seats are read, so previous, next and dealer origins are
     * never returned. Seats without an androidOrigin are left out.
     */
    fun mapAndroidOrigins(schema: DirectionSchema?): Map<PlayerPosition, AndroidOrigin> {
        if (schema == null) return emptyMap()
        return buildMap {
            schema.position.left1?.androidOrigin?.let { put(PlayerPosition.LEFT1, it) }
            schema.position.left2?.androidOrigin?.let { put(PlayerPosition.LEFT2, it) }
            schema.position.opposite?.androidOrigin?.let { put(PlayerPosition.OPPOSITE, it) }
            schema.position.right1?.androidOrigin?.let { put(PlayerPosition.RIGHT1, it) }
            schema.position.right2?.androidOrigin?.let { put(PlayerPosition.RIGHT2, it) }
        }
    }
}
