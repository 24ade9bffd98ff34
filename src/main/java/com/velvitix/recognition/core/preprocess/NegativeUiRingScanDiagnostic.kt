/*
 * Records what one rule's scan produced: an outcome label, point, component and group counts,
 * radius and residual statistics, and angular coverage measures.
 */
package com.velvitix.recognition.core.preprocess

data class NegativeUiRingScanDiagnostic(
    val ruleId: String,
    val outcome: String,
    val totalMatchedPointCount: Int,
    val componentCount: Int,
    val candidateComponentCount: Int,
    val largestComponentPointCount: Int,
    val groupCount: Int,
    val largestCombinedPointCount: Int,
    val radiusSamplePoints: Double,
    val medianResidual: Double,
    val p90Residual: Double,
    val coveredSectorCount: Int,
    val longestCoveredSectorRun: Int,
    val maxAngularGapDegrees: Double,
    val ringMatchedAngles: Int,
    val innerMatchedAngles: Int,
    val outerMatchedAngles: Int
)
