/*
 * Immutable value holding the game name, mode, player count and deck count.
 */
package com.velvitix.recognition.core.pipeline

data class RecognitionGameStateSnapshot(
  val gameName: String,
  val gameMode: String,
  val playerCount: Int,
  val deckCount: Int,
)
