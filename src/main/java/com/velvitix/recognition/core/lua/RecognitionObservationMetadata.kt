/*
 * Turns an area-observation record into the flag map handed to Lua, and the factories build the
 * legacy, all-areas, no-areas and listed-areas forms.
 */
package com.velvitix.recognition.core.lua

/** 多区域观察结果。null表示旧产物，显式空集合表示未观察任何区域。 */
data class RecognitionObservationMetadata(
    val observedAreaTypes: Set<String>? = null,
    val observedAllAreas: Boolean = false,
    val source: String? = null
) {
    fun toLuaObservationMap(): Map<String, Any> {
        val result = mutableMapOf<String, Any>()
        if (observedAllAreas) result["observed_areas_all"] = true
        // A null set writes no area keys, so legacy() yields an empty map because its source is
        // also null.
        observedAreaTypes?.let { types ->
            val sorted = types.sorted()
            // A present set overrides the all-areas flag, so observedAllAreas true with an empty
            // set still gives observed_areas_all false.
            result["observed_areas_all"] = false
            result["observed_area_types"] = sorted
            result["observed_areas"] = sorted.associateWith { true }
        }
        if (!source.isNullOrBlank()) result["observation_source"] = source
        return result
    }

    companion object {
        fun legacy() = RecognitionObservationMetadata()
        fun allAreas(source: String) =
            RecognitionObservationMetadata(observedAllAreas = true, source = source)

        fun noAreas(source: String) =
            RecognitionObservationMetadata(observedAreaTypes = emptySet(), source = source)

        fun areas(areaTypes: Set<String>, source: String) = RecognitionObservationMetadata(
            observedAreaTypes = areaTypes,
            source = source
        )
    }
}
