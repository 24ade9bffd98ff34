/*
 * A fun interface, so a lambda can supply the current game state snapshot.
 */
package com.velvitix.recognition.core.pipeline

fun interface RecognitionGameStateProvider {
  fun currentGameState(): RecognitionGameStateSnapshot
}
