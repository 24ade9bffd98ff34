/*
 * Holds the poker overlay's user settings: size, section ratio, text scale, hidden card labels,
 * the history and theme flags, and optional capture-edge offsets. sanitize clamps each field into
 * its allowed range, and both withCaptureOffsets and defaultPokerOverlayPreferences end by calling
 * it. A null theme or offset means "not set". effectiveCaptureOffsets fills missing edges before
 * passing them through sanitized(). The top-level functions derive screen-dependent defaults from
 * a 2560×1440 reference.
 */
package com.velvitix.windows.app.ui.settings

import com.velvitix.recognition.core.card.PokerCardLabel
import com.velvitix.recognition.windows.capture.WindowsCaptureOffsets
import kotlin.math.roundToInt

data class WindowsPokerOverlayPreferences(
    val widthDp: Int = DEFAULT_WIDTH_DP,
    val heightDp: Int = DEFAULT_HEIGHT_DP,
    val remainingSectionRatio: Float = DEFAULT_REMAINING_RATIO,
    val textScale: Float = 1f,
    val hiddenCardIds: Set<String> = emptySet(),
    val showHistory: Boolean = true,
    val lightTheme: Boolean? = null,
    val captureTopOffsetPx: Int? = null,
    val captureBottomOffsetPx: Int? = null,
    val captureLeftOffsetPx: Int? = null,
    val captureRightOffsetPx: Int? = null,
) {
    /**
     * A null lightTheme counts as not light, the same as false.
     */
    val usesLightTheme: Boolean
        get() = lightTheme == true

    /**
     * Missing edges default to 32 px on top and 0 px elsewhere, so with all four unset this yields
     * (32, 0, 0, 0) before sanitized().
     */
    val effectiveCaptureOffsets: WindowsCaptureOffsets
        get() = WindowsCaptureOffsets(
            captureTopOffsetPx ?: 32,
            captureBottomOffsetPx ?: 0,
            captureLeftOffsetPx ?: 0,
            captureRightOffsetPx ?: 0,
        ).sanitized()

    fun withCaptureOffsets(offsets: WindowsCaptureOffsets): WindowsPokerOverlayPreferences =
        copy(
            captureTopOffsetPx = offsets.top,
            captureBottomOffsetPx = offsets.bottom,
            captureLeftOffsetPx = offsets.left,
            captureRightOffsetPx = offsets.right,
        ).sanitize()

    /**
     * Unknown card ids are dropped and the original order is kept. If the filtered set is as large
     * as DEFAULT_CARD_IDS, it resets to empty. Unset offsets stay null, and set ones are clamped
     * to 0..256, so 300 becomes 256.
     */
    fun sanitize(): WindowsPokerOverlayPreferences = copy(
        widthDp = widthDp.coerceIn(MIN_WIDTH_DP, MAX_WIDTH_DP),
        heightDp = heightDp.coerceIn(MIN_HEIGHT_DP, MAX_HEIGHT_DP),
        remainingSectionRatio = remainingSectionRatio.coerceIn(
            MIN_REMAINING_RATIO,
            MAX_REMAINING_RATIO,
        ),
        textScale = textScale.coerceIn(MIN_TEXT_SCALE, MAX_TEXT_SCALE),
        hiddenCardIds = hiddenCardIds
            .filterTo(linkedSetOf()) { it in DEFAULT_CARD_IDS.toSet() }
            .let { ids -> if (ids.size == DEFAULT_CARD_IDS.size) emptySet() else ids },
        captureTopOffsetPx = captureTopOffsetPx?.coerceIn(0, 256),
        captureBottomOffsetPx = captureBottomOffsetPx?.coerceIn(0, 256),
        captureLeftOffsetPx = captureLeftOffsetPx?.coerceIn(0, 256),
        captureRightOffsetPx = captureRightOffsetPx?.coerceIn(0, 256),
    )

    companion object {
        const val DEFAULT_WIDTH_DP = 1655
        const val DEFAULT_HEIGHT_DP = 144
        const val MIN_WIDTH_DP = 560
        const val MAX_WIDTH_DP = 4000
        const val MIN_HEIGHT_DP = 92
        const val MAX_HEIGHT_DP = 420
        const val DEFAULT_REMAINING_RATIO = 0.44f
        const val MIN_REMAINING_RATIO = 0.25f
        const val MAX_REMAINING_RATIO = 0.75f
        const val MIN_TEXT_SCALE = 0.75f
        const val MAX_TEXT_SCALE = 1.6f

        // Display names in displayOrder form the only card ids that sanitize keeps in
        // hiddenCardIds.
        val DEFAULT_CARD_IDS = PokerCardLabel.displayOrder().map { it.displayName }
    }
}

private const val REFERENCE_SCREEN_WIDTH_DP = 2560
private const val REFERENCE_SCREEN_HEIGHT_DP = 1440
private const val MIN_RESPONSIVE_SCALE = 0.75f

/**
 * Uses 60% of the screen width, clamped to 560..4000. For example, 1920 gives 1152, and 800 gives
 * 480, which is raised to 560.
 */
fun defaultPokerOverlayWidthDp(screenWidthDp: Int): Int =
    (screenWidthDp * 0.60f)
        .roundToInt()
        .coerceIn(WindowsPokerOverlayPreferences.MIN_WIDTH_DP, WindowsPokerOverlayPreferences.MAX_WIDTH_DP)

/**
 * Takes the smaller axis ratio against 2560×1440, clamped to 0.75..1. For example, 1920×1080 gives
 * 0.75, and 3840×2160 gives 1.5, capped at 1.
 */
fun defaultPokerOverlayScale(screenWidthDp: Int, screenHeightDp: Int): Float {
    val horizontalScale = screenWidthDp.toFloat() / REFERENCE_SCREEN_WIDTH_DP.toFloat()
    val verticalScale = screenHeightDp.toFloat() / REFERENCE_SCREEN_HEIGHT_DP.toFloat()
    return minOf(horizontalScale, verticalScale).coerceIn(MIN_RESPONSIVE_SCALE, 1f)
}

/**
 * Height is 144 times the scale, rounded, so 1920×1080 gives 108. Every other field keeps its
 * constructor default.
 */
fun defaultPokerOverlayPreferences(
    screenWidthDp: Int,
    screenHeightDp: Int,
): WindowsPokerOverlayPreferences {
    val scale = defaultPokerOverlayScale(screenWidthDp, screenHeightDp)
    return WindowsPokerOverlayPreferences(
        widthDp = defaultPokerOverlayWidthDp(screenWidthDp),
        heightDp = (WindowsPokerOverlayPreferences.DEFAULT_HEIGHT_DP * scale)
            .roundToInt(),
    ).sanitize()
}
