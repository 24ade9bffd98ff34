/*
 * Extends the area provider with freezeForSession, which returns another area provider.
 */
package com.velvitix.recognition.windows.preprocess

interface WindowsSessionFreezableAreaProvider : WindowsRecognitionAreaProvider {
    fun freezeForSession(): WindowsRecognitionAreaProvider
}
