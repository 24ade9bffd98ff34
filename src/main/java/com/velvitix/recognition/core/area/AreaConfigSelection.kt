/*
 * Pairs a selected schema of any type with the reason it was selected.
 */
package com.velvitix.recognition.core.area

data class AreaConfigSelection<T>(
    val schema: T,
    val reason: AreaConfigSelectionReason
)
