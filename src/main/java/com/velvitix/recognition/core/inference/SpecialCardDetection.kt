/*
 * Pairs recognized special cards with the statistics of their scan.
 */
package com.velvitix.recognition.core.inference

data class SpecialCardDetection(
    val cards: List<RecognizedCardModel>,
    val stats: SpecialCardScanStats
)
