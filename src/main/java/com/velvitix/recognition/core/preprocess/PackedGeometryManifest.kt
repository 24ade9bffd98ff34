/*
 * Pairs a canvas size with the list of packed tiles.
 */
package com.velvitix.recognition.core.preprocess

data class PackedGeometryManifest(
    val canvasSize: Int,
    val tiles: List<PackedGeometryTile>
)
