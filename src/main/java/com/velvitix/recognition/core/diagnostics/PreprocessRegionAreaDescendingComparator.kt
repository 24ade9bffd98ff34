package com.velvitix.recognition.core.diagnostics

import com.velvitix.recognition.core.preprocess.PreprocessRegion

// Orders preprocess regions by bounding-box area, largest first.
class PreprocessRegionAreaDescendingComparator : Comparator<PreprocessRegion> {
    override fun compare(a: PreprocessRegion, b: PreprocessRegion): Int {
        // Swapped arguments give descending order; compareValues avoids subtraction overflow, and
        // equal areas return 0.
        return compareValues(b.bbox.area, a.bbox.area)
    }
}
