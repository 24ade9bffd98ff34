/*
 * Runs WindowsBusinessLuaPostprocessor with the bundled business scripts over a series of
 * observations built from card labels and positions. Each call to frame() is one observation, and
 * the script keeps state between calls. The assertions follow played cards and remaining counts as
 * a play repeats, a new play arrives and a new hand is dealt.
 */
package com.velvitix.recognition.windows.postprocess

import com.velvitix.recognition.core.card.PlayerPosition
import com.velvitix.recognition.core.inference.RecognitionBounds
import com.velvitix.recognition.core.inference.RecognizedCardModel
import com.velvitix.recognition.core.lua.RecognitionObservationMetadata
import com.velvitix.recognition.core.pipeline.RecognitionObservation
import com.velvitix.recognition.core.postprocess.DisplayPayload
import com.velvitix.recognition.core.preprocess.NativeRelativeRect
import com.velvitix.recognition.windows.preprocess.WindowsRecognitionAreaSnapshot
import com.velvitix.windows.app.runtime.WindowsClasspathLuaScriptSource
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

// The bundled business scripts, joined by the program's classpath source, over the
// windows_lua_jni stand-in on the test classpath.
class WindowsBusinessLuaPostprocessorTest {
    /**
     * dealerHand is the bottom fifth of the frame, and previous is the top-left quarter.
     */
    private val areas = mapOf(
        "dealerHand" to NativeRelativeRect(0.0, 0.8, 1.0, 0.2),
        "previous" to NativeRelativeRect(0.0, 0.0, 0.5, 0.5),
    )
    /**
     * The card config sets the starting count of A to 8; Q staying at 4 in the assertions shows
     * the other ranks start at 4.
     */
    private val postprocessor = WindowsBusinessLuaPostprocessor(
        WindowsClasspathLuaScriptSource(),
        inputBuilder = WindowsLuaInputBuilder(
            configProvider = { WindowsLuaInputConfig(cardConfig = """{"A":8}""") },
            areaSnapshotProvider = { _, _ -> WindowsRecognitionAreaSnapshot(areas = areas) },
        ),
    )

    // Bounds are fractions of the frame: the hand lies along the bottom, plays in the top left.
    private fun frame(hand: List<String>, previous: List<String>): DisplayPayload {
        // Hand cards sit at x 0, 0.05, 0.1 and so on at y 0.85, inside dealerHand. Played cards
        // start at x 0.1, y 0.1, inside previous.
        val cards = hand.mapIndexed { index, label -> card(label, 0.05 * index, 0.85) } +
            previous.mapIndexed { index, label -> card(label, 0.1 + 0.05 * index, 0.1) }
        // The observation describes a 1000x800 frame and takes every area from the metadata.
        val result = postprocessor.process(
            RecognitionObservation(cards, 1000, 800, RecognitionObservationMetadata.allAreas("test")),
        )
        assertTrue(result.succeeded, result.toString())
        return result.displayPayload!!
    }

    /**
     * Each card has the same size, confidence and class id 0, so only the label and position tell
     * cards apart.
     */
    private fun card(label: String, x: Double, y: Double) =
        RecognizedCardModel(label, 0.9f, RecognitionBounds(x.toFloat(), y.toFloat(), 0.04f, 0.1f), 0)

    @Test
    fun `plays count once across frames, a new play counts, card config applies and a new deal resets`() {
        // The first observation sets the hand and has no play.
        frame(hand = listOf("3", "4", "5"), previous = emptyList())
        // The same play seen in two frames is counted once. It comes back as A, K although it was
        // given as K, A. A is 8 - 1 = 7, K is 4 - 1 = 3, 3 is 4 minus the one in hand = 3, and Q
        // stays 4.
        repeat(2) {
            val shown = frame(hand = listOf("3", "4", "5"), previous = listOf("K", "A"))
            assertEquals(listOf(listOf("A", "K")), shown.playedCards!![PlayerPosition.PREVIOUS])
            // card_config sets eight aces; the own hand is out of the remaining counts too.
            assertEquals(listOf(7, 3, 3, 4), listOf("A", "K", "3", "Q").map { shown.remainingCardsOverride!![it] })
        }
        // A different play is added as a second entry, and Q drops to 3.
        val next = frame(hand = listOf("3", "4", "5"), previous = listOf("Q"))
        assertEquals(listOf(listOf("A", "K"), listOf("Q")), next.playedCards!![PlayerPosition.PREVIOUS])
        assertEquals(3, next.remainingCardsOverride!!["Q"])

        // A hand with new cards and no play resets the round: played cards are cleared and counts
        // restart. 6 is 3 only because the hand holds one 6.
        val dealt = frame(hand = listOf("6", "7", "8", "9", "10", "J"), previous = emptyList())
        assertEquals(listOf(8, 4, 4, 3), listOf("A", "K", "Q", "6").map { dealt.remainingCardsOverride!![it] })
        assertEquals(emptyMap(), dealt.playedCards)
    }
}
