/*
 * Resolves a recognition-area snapshot from a game context and a frame size; EMPTY ignores its
 * inputs and always returns an empty snapshot.
 */
package com.velvitix.recognition.windows.preprocess

fun interface WindowsRecognitionAreaProvider {
    fun resolve(
        gameContext: WindowsRecognitionGameContext,
        frameWidth: Int,
        frameHeight: Int,
    ): WindowsRecognitionAreaSnapshot

    companion object {
        val EMPTY = WindowsRecognitionAreaProvider { _, _, _ ->
            WindowsRecognitionAreaSnapshot.empty()
        }
    }
}
