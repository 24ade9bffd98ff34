package com.velvitix.recognition.core.inference

/**
 * 原生花色候选识别的最小安全诊断。
 *
 * 无有效识别时 `resultSuit` 为 null。
 */
data class CardSuitRecognitionDiagnostic(
    val status: String,
    val resultSuit: String?,
    val isWildJoker: Boolean,
    val wildJokerEnabled: Boolean,
    val configSource: String,
    val recognitionEnabled: Boolean,
    val maxMseExclusive: Double,
    val durationMs: Long,
    val attempts: List<CardSuitRecognitionAttempt>,
)
