/*
 * Pairs a rank with an optional red or black color and the name shown for it. The companion builds
 * one either from a full card name or from a recognized rank plus a raw label whose first letter
 * sets the color.
 */
package com.velvitix.recognition.core.card

data class PokerCardWithColor(
    val label: PokerCardLabel,
    val color: PokerColor?,
    val fullName: String
) {
    fun isSameRankDifferentColor(other: PokerCardWithColor): Boolean {
        // A null color counts as different from RED or BLACK, so a colored and an uncolored card
        // of one rank return true.
        return label == other.label && color != other.color
    }

    fun getBaseCard(): PokerCardLabel = label

    fun getDisplayName(): String = fullName

    companion object {
        fun fromFullName(fullName: String): PokerCardWithColor? {
            // Returns null when no rank can be read from the name.
            val label = PokerCardLabel.fromFullName(fullName) ?: return null
            val color = when {
                fullName.contains("红") -> PokerColor.RED
                fullName.contains("黑") -> PokerColor.BLACK
                else -> null
            }
            return PokerCardWithColor(
                label = label,
                color = color,
                fullName = fullName
            )
        }

        fun fromRecognitionResult(
            baseLabel: PokerCardLabel,
            rawLabel: String
        ): PokerCardWithColor? {
            val color = when {
                rawLabel.startsWith("R") -> PokerColor.RED
                rawLabel.startsWith("B") -> PokerColor.BLACK
                else -> null
            }
            // For RED and TEN the name becomes "红色10"; without a color it is just the rank name.
            val fullName = if (color != null) {
                "${color.displayName}${baseLabel.displayName}"
            } else {
                baseLabel.displayName
            }
            return PokerCardWithColor(
                label = baseLabel,
                color = color,
                fullName = fullName
            )
        }
    }
}
