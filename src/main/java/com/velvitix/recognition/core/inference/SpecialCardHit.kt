/*
 * Pairs a special-card pixel box with its detection confidence.
 */
package com.velvitix.recognition.core.inference

data class SpecialCardHit(val box: SpecialCardPixelBox, val confidence: Float)
