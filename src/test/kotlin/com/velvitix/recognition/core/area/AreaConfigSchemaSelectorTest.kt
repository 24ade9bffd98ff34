/*
 * Checks that AreaConfigSchemaSelector picks direction and block schemas by game, mode, player
 * count and aspect ratio and reports why it picked them. Also checks that AreaConfigAreaMapper
 * turns a chosen schema into normalized frame rectangles. Every direction schema built here shares
 * one rect, so a rect assertion proves only that a slot was mapped, not which slot.
 */
package com.velvitix.recognition.core.area

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class AreaConfigSchemaSelectorTest {
    private val selector = AreaConfigSchemaSelector()
    private val mapper = AreaConfigAreaMapper()
    private val rect = Position(0.1, 0.2, 0.3, 0.4)

    /**
     * Only the player count, ratio range, fallback flag, keyword list and adapted list vary
     * between the schemas this builds. All positions are the same rect.
     */
    private fun direction(
        players: Int,
        min: Double,
        max: Double,
        fallback: Boolean = false,
        keywords: List<String> = emptyList(),
        adapted: List<String> = emptyList(),
    ) = DirectionSchema(
        players, PlayerPositionConfig(previous = rect, next = rect, opposite = rect), rect,
        fallback, min, max, keywords, adapted,
    )

    @Test
    fun `direction schema is chosen by player count and ratio before the fallback tiers`() {
        val wideFallback = direction(4, 2.0, 2.5, fallback = true)
        // The adapted entry is the game and mode written together, while the keyword schema below
        // lists the two parts separated by a comma. That is what separates the exact tier from the
        // keyword tier.
        val exact = direction(4, 1.7, 1.8, adapted = listOf("斗地主经典"))
        val keyword = direction(4, 1.7, 1.8, keywords = listOf("斗地主,经典"))
        val three = direction(3, 1.7, 1.8, adapted = listOf("斗地主经典"))
        val all = listOf(wideFallback, exact, keyword, three)

        // The ratio 1.8 sits on the upper edge of 1.7 to 1.8 and is still accepted. The exact
        // schema wins even though the fallback and keyword schemas are also candidates and the
        // fallback comes first in the list.
        val hit = selector.selectDirectionSchema(all, "斗地主", "经典", 4, 1.8)!!
        assertEquals(exact, hit.schema)
        assertEquals(AreaConfigSelectionReason.EXACT_GAME_AND_MODE, hit.reason)
        // With three players, only the three-player schema fits, whatever the order of the list.
        assertEquals(three, selector.selectDirectionSchema(all, "斗地主", "经典", 3, 1.75)?.schema)
        // With the exact schema removed, the comma-separated keyword schema matches and reports
        // MULTI_KEYWORD.
        assertEquals(
            AreaConfigSelectionReason.MULTI_KEYWORD,
            selector.selectDirectionSchema(listOf(wideFallback, keyword), "斗地主", "经典", 4, 1.75)?.reason,
        )
        // No exact or keyword match at this ratio: the flagged schema wins although its ratio is wrong.
        val fallback = selector.selectDirectionSchema(all, "斗地主", "欢乐", 4, 1.75)!!
        assertEquals(wideFallback, fallback.schema)
        assertEquals(AreaConfigSelectionReason.PLAYER_FALLBACK, fallback.reason)
        // No schema has five players, so not even the fallback tier applies and the result is
        // null.
        assertNull(selector.selectDirectionSchema(all, "斗地主", "经典", 5, 1.75))
    }

    @Test
    fun `block schemas decode, match exactly only and map to frame rects`() {
        // ignoreUnknownKeys lets the extra comment key in the JSON decode without error.
        val json = Json { ignoreUnknownKeys = true }
        val blocks = json.decodeFromString<List<BlockSchema>>(
            """[{"comment":"x","player_num":4,"min_ratio":1.7,"max_ratio":1.8,"keywords":["经典"],"adapted":[],
               "position":[{"relativeX":0.5,"relativeY":0.25,"relativeWidth":0.25,"relativeHight":0.125}]}]""",
        )
        // The ratio 1.78 lies inside the range, and the one keyword matches the mode, giving
        // SINGLE_KEYWORD.
        val selected = selector.selectBlockSchema(blocks, "斗地主", "经典", 4, 1.78)!!
        assertEquals(AreaConfigSelectionReason.SINGLE_KEYWORD, selected.reason)
        // The four position values come through unchanged as a float rect in the same order.
        assertEquals(listOf(CGRectF(0.5f, 0.25f, 0.25f, 0.125f)), mapper.mapBlockAreas(selected.schema))
        // At ratio 2.0, outside 1.7 to 1.8, there is no block schema at all, so blocks have no
        // fallback tier.
        assertNull(selector.selectBlockSchema(blocks, "斗地主", "经典", 4, 2.0))
    }

    @Test
    fun `mapped snapshot keeps the slots of the player count and flags a mismatch`() {
        val snapshot = mapper.mapCurrentSnapshot(
            directionSchema = direction(3, 1.0, 2.0),
            showCardSchema = null,
            blockSchema = null,
            ocrSchemasByScene = emptyMap(),
            playerCount = 3,
            showCardEnabled = false,
        )
        // A three-player snapshot holds previous, next and bottom card only, with no opposite
        // slot.
        assertEquals(setOf(AreaType.PREVIOUS, AreaType.NEXT, AreaType.BOTTOM_CARD), snapshot.currentAreas.keys)
        assertEquals(CGRectF(0.1f, 0.2f, 0.3f, 0.4f), snapshot.currentAreas[AreaType.NEXT])
        // A three-player schema mapped for four players sets the mismatch flag and yields no areas
        // instead of partial ones.
        val mismatch = mapper.mapDirectionAreas(direction(3, 1.0, 2.0), 4)
        assertTrue(mismatch.playerCountMismatch)
        assertTrue(mismatch.areas.isEmpty())
    }
}
