package com.velvitix.recognition.core.inference

/**
 * Label registry for the 28-class card vocabulary.
 *
 * The internal labels are kept as raw class labels. User display is a separate
 * concern: `displayName(rawLabel)` maps the joker and special labels to their
 * user-facing text and the rank labels to rank-only strings.
 */
object CardLabels {
    /**
     * Identifies the label vocabulary in byClassId. It is a fixed constant, not computed from the
     * map, so adding, removing or renaming labels leaves it unchanged unless it is edited here.
     */
    const val LABEL_SET_ID: String = "label_set:b223f6bf"

    /**
     * Names the class id order used by byClassId: R labels take 0–12, B labels 13–25, and D and X
     * take 26 and 27. It is not derived from the map, so renumbering ids does not update it.
     */
    const val CLASS_ORDER_DIGEST: String = "class_order:b223f6bf"

    /** Class id → raw label. */
    val byClassId: Map<Int, String> = mapOf(
        0 to "RA",
        1 to "R2",
        2 to "R3",
        3 to "R4",
        4 to "R5",
        5 to "R6",
        6 to "R7",
        7 to "R8",
        8 to "R9",
        9 to "R10",
        10 to "RJ",
        11 to "RQ",
        12 to "RK",
        13 to "BA",
        14 to "B2",
        15 to "B3",
        16 to "B4",
        17 to "B5",
        18 to "B6",
        19 to "B7",
        20 to "B8",
        21 to "B9",
        22 to "B10",
        23 to "BJ",
        24 to "BQ",
        25 to "BK",
        26 to "D",         // 26 Big Joker label; displayed as 大王
        27 to "X",         // 27 Small Joker label; displayed as 小王
    )

    /**
     * Converts the internal label to the text shown to the user. Joker and
     * special labels get their display text, two-part labels drop the leading
     * letter, and unknown labels are returned unchanged.
     */
    fun displayName(rawLabel: String): String = when (rawLabel) {
        "D" -> "大王"
        "E" -> "鹰"
        "L" -> "龙"
        "W" -> "白"
        "X" -> "小王"
        "RA", "BA" -> "A"
        "R10", "B10" -> "10"
        "RJ", "BJ" -> "J"
        "RQ", "BQ" -> "Q"
        "RK", "BK" -> "K"
        "R2", "B2" -> "2"
        "R3", "B3" -> "3"
        "R4", "B4" -> "4"
        "R5", "B5" -> "5"
        "R6", "B6" -> "6"
        "R7", "B7" -> "7"
        "R8", "B8" -> "8"
        "R9", "B9" -> "9"
        else -> rawLabel
    }
}
