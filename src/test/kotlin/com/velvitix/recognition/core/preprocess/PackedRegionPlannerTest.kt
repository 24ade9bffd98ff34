/*
 * Checks PackedRegionPlanner, which copies regions of a capture onto one square canvas for
 * detection, together with DetectionCoordinateMapper, which maps detections on that canvas back to
 * capture coordinates. Each case plans some regions and then builds card detections in
 * canvas-normalized units. It checks that they land on the matching part of the source frame
 * within 1.5 px, and that region, track and area labels carry over.
 */
package com.velvitix.recognition.core.preprocess

import com.velvitix.recognition.core.inference.RecognitionBounds
import com.velvitix.recognition.core.inference.RecognizedCardModel
import com.velvitix.recognition.core.postprocess.DetectionCoordinateMapper
import kotlin.math.abs
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class PackedRegionPlannerTest {
    private val planner = PackedRegionPlanner()
    private val mapper = DetectionCoordinateMapper()

    /**
     * Only the id, box and optional area type vary between regions. Track id, support, frame count
     * and state are the same for all.
     */
    private fun region(id: String, box: PackedGeometryBox, areaType: String? = null) = PreprocessRegion(
        regionId = id, trackId = "track-$id", bbox = box, supportRatio = 1.0,
        stableFrameCount = 3, recordState = "stable", areaType = areaType,
    )

    // The same field-by-field copy the frame coordinator hands to the detection side.
    private fun PackingManifest.geometry() = PackedGeometryManifest(
        canvasSize,
        tiles.map {
            PackedGeometryTile(
                it.tileId, it.sourceRegionId, it.sourceBBox, it.packedBBox, it.scale, it.splitGroupId,
                it.splitPart, it.trackId, it.recordState, it.regionSource, it.areaType,
            )
        },
    )

    /**
     * Divides a canvas pixel box by the canvas side, giving the normalized bounds a detector would
     * report.
     */
    private fun card(box: PackedGeometryBox, canvas: Int) = RecognizedCardModel(
        rawLabel = "A", confidence = 0.9f, classId = 0,
        bounds = RecognitionBounds(
            box.left.toFloat() / canvas, box.top.toFloat() / canvas,
            box.width.toFloat() / canvas, box.height.toFloat() / canvas,
        ),
    )

    /**
     * Scales the normalized value back to pixels by size and allows 1.5 px of rounding error.
     */
    private fun assertNear(expected: Int, actual: Float, size: Int) =
        assertTrue(abs(expected - actual * size) <= 1.5f, "expected $expected, got ${actual * size}")

    @Test
    fun `small regions pack at full scale on the small canvas and detections map back to the capture`() {
        // Two 100 by 60 regions on a 1280 by 720 frame with a 320 target size.
        val result = planner.plan(
            listOf(
                region("a", PackedGeometryBox(100, 100, 200, 160), areaType = "previous"),
                region("b", PackedGeometryBox(900, 500, 1000, 560)),
            ),
            1280, 720, PackingConfig(targetSize = 320),
        )
        assertEquals(PackingDecision.PACKED, result.decision)
        assertEquals(320, result.manifest.canvasSize)
        assertEquals(1.0, result.manifest.globalScale)
        val tileA = result.manifest.tiles.single { it.sourceRegionId == "a" }
        // Padded by the 20 px source padding, then copied one to one onto the canvas.
        assertEquals(PackedGeometryBox(80, 80, 220, 180), tileA.sourceBBox)
        // With scale 1.0 the packed width equals the padded source width: 220 - 80 = 140.
        assertEquals(140, tileA.packedBBox.width)

        // A 40 by 60 box placed 10 px right of and 20 px below the tile's corner. At scale 1 it
        // should map to x 80 + 10 = 90 and y 80 + 20 = 100.
        val inside = PackedGeometryBox(tileA.packedBBox.left + 10, tileA.packedBBox.top + 20, tileA.packedBBox.left + 50, tileA.packedBBox.top + 80)
        // The second detection is placed away from the tiles, and the single() below expects it to
        // be dropped rather than mapped.
        val mapped = mapper.mapPacked(
            listOf(card(inside, 320), card(PackedGeometryBox(300, 300, 310, 310), 320)),
            result.manifest.geometry(), 1280, 720,
        )
        val back = mapped.single()
        assertNear(90, back.bounds.x, 1280)
        assertNear(100, back.bounds.y, 720)
        assertNear(40, back.bounds.width, 1280)
        // Besides coordinates, the mapped card keeps the region id, track id and area type of the
        // tile it came from.
        assertEquals("a", back.sourceRegionId)
        assertEquals("track-a", back.sourceTrackId)
        assertEquals("previous", back.sourceAreaType)
    }

    @Test
    fun `large regions are downscaled, wide ones split, and what cannot fit falls back to the full frame`() {
        // A region covering the whole frame does not fit the 320 target. The test expects the
        // canvas to grow to 640, global downscale to be used, and the tile scale to fall below
        // 0.5, since the padded frame is wider than 1280 px.
        val full = planner.plan(listOf(region("f", PackedGeometryBox(0, 0, 1280, 720))), 1280, 720, PackingConfig(targetSize = 320))
        assertEquals(PackingDecision.PACKED, full.decision)
        assertEquals(640, full.manifest.canvasSize)
        assertEquals("global_downscale", full.manifest.scaleMode)
        val tile = full.manifest.tiles.single()
        assertTrue(tile.scale < 0.5)
        // A detection on the right half of the downscaled tile lands on the right half of the frame.
        val right = PackedGeometryBox(tile.packedBBox.left + tile.packedBBox.width / 2, tile.packedBBox.top, tile.packedBBox.right, tile.packedBBox.bottom)
        val mapped = mapper.mapPacked(listOf(card(right, 640)), full.manifest.geometry(), 1280, 720).single()
        assertNear(640, mapped.bounds.x, 1280)
        assertNear(640, mapped.bounds.width, 1280)

        // An 800 by 60 region is split into left and right tiles. Together they still cover the 20
        // px padding at both ends, from 80 to 920.
        val wide = planner.plan(listOf(region("w", PackedGeometryBox(100, 300, 900, 360))), 1280, 720, PackingConfig(targetSize = 640))
        assertEquals(setOf("left", "right"), wide.manifest.tiles.map { it.splitPart }.toSet())
        assertEquals(80, wide.manifest.tiles.minOf { it.sourceBBox.left })
        assertEquals(920, wide.manifest.tiles.maxOf { it.sourceBBox.right })

        // With splitting turned off, a 3000 by 100 strip needs a scale below the allowed minimum.
        // The plan falls back to the full frame with no tiles, and the last candidate records why
        // it was rejected.
        val noSplit = PackingConfig(targetSize = 320, overlaySplit = OverlaySplitConfig(false, 4.0, 0.45, 48))
        val strip = planner.plan(listOf(region("s", PackedGeometryBox(0, 0, 3000, 100))), 3000, 200, noSplit)
        assertEquals(PackingDecision.FULL_FRAME_FALLBACK, strip.decision)
        assertTrue(strip.manifest.tiles.isEmpty())
        assertEquals("tile_below_min_scale", strip.candidateSummaries.last().rejectReason)
    }
}
