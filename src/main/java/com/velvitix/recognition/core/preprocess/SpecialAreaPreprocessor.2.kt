package com.velvitix.recognition.core.preprocess

/**
 * dealer_hand 区域化简:
 *  - 若同一 source / areaType 切出多块区域, 交给 SpecialAreaHorizontalRegionMerger 做水平合并。
 *  - 其余区域原样保留, 合并后按 top / left / regionId 重新排序, 并更新区域数与证据点统计。
 */
internal fun PreprocessFrame.mergeDealerHandRegionsIfNeeded(request: SpecialAreaRequest): PreprocessFrame {
    if (!request.isDealerHand || regions.size <= 1) return this

    val mergeable = regions.filter { region ->
        region.source == request.source && region.areaType == request.areaType
    }
    if (mergeable.size <= 1) return this

    val merged = SpecialAreaHorizontalRegionMerger.merge(mergeable, frameWidth, sampleCols)
    // An equal result means nothing merged, so the original frame is returned without re-sorting
    // or recounting.
    if (merged == mergeable) return this

    // Same predicate as above, so every region falls into exactly one of the two lists.
    val passthrough = regions.filterNot { region ->
        region.source == request.source && region.areaType == request.areaType
    }
    val sortedRegions = (passthrough + merged).sortedWith(
        compareBy<PreprocessRegion> { it.bbox.top }
            .thenBy { it.bbox.left }
            .thenBy { it.regionId }
    )
    // Both region counts take the post-merge size, and evidence totals are recomputed from the
    // surviving regions.
    val regionCount = merged.size + passthrough.size
    return copy(
        regions = sortedRegions,
        candidateRegionCount = regionCount,
        regionCount = regionCount,
        evidencePointCount = (merged + passthrough).sumOf { it.evidencePointCount },
        maxEvidencePointCount = (merged + passthrough).maxOfOrNull { it.evidencePointCount } ?: 0,
    )
}
