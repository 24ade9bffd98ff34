/*
 * Rewrites card value labels into one shared form so that differently written labels compare
 * equal.
 */
package com.velvitix.recognition.core.benchmark

object RuntimeBenchmarkLabels {
    fun normalizeValueLabel(label: String): String {
        val normalized = label.trim()
        return when {
            // Applies to the trimmed label only when it has at least two characters: "R10" becomes
            // "10", but a lone "R" stays "R".
            normalized.length >= 2 && (normalized.first() == 'R' || normalized.first() == 'B') -> normalized.drop(1)
            normalized == "大王" -> "D"
            normalized == "小王" -> "X"
            else -> normalized
        }
    }
}
