/*
 * Bundles one resolved area configuration: its direction mapping, areas by type, block rectangles,
 * and OCR rectangles grouped by scene.
 */
package com.velvitix.recognition.core.area

data class AreaConfigMappedSnapshot(
    val directionMapping: DirectionAreaMapping,
    val currentAreas: Map<AreaType, CGRectF>,
    val blockAreas: List<CGRectF>,
    val ocrAreasByScene: Map<OcrSceneType, List<CGRectF>>
)
