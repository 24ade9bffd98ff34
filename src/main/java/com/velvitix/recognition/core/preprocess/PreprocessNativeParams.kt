/*
 * Native-side preprocess parameters; when not parsed they default to the shared 0.4 support ratio
 * and a default card suit config.
 */
package com.velvitix.recognition.core.preprocess

data class PreprocessNativeParams(
    val stableMinSupportRatio: Double = PreprocessLuaOutputDefaults.STABLE_MIN_SUPPORT_RATIO,
    val cardSuitRecognition: CardSuitRecognitionConfig = CardSuitRecognitionConfig(),
)
