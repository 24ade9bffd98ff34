/*
 * Flattens a DisplayPayload into a string-keyed map for diagnostics, replacing position keys with
 * their name and card labels with their displayName.
 */
@file:JvmName("DisplayPayloadKt")

package com.velvitix.recognition.core.postprocess

/**
 * Every key but initialShowCardsByPosition is always present, possibly with a null value; that one
 * is added only when non-null, so a payload without it yields exactly eleven entries.
 */
fun DisplayPayload.toDiagnosticMap(): Map<String, Any?> = mapOf(
    "playedCards" to playedCards?.mapKeys { (k, _) -> k.name },
    "playerInitHands" to playerInitHands,
    "oppositeInitShowCards" to oppositeInitShowCards,
    "teammateHandCards" to teammateHandCards?.map { it.displayName },
    "remainingCardsOverride" to remainingCardsOverride,
    "clearRemainingCardsOverride" to clearRemainingCardsOverride,
    "screenRecordBlocked" to screenRecordBlocked,
    "daDaACardsToRestore" to daDaACardsToRestore?.map { it.displayName },
    "dealerEatenDanziCards" to dealerEatenDanziCards?.map { it.displayName },
    "availableCardLabelsOverride" to availableCardLabelsOverride,
    "clearAvailableCardLabelsOverride" to clearAvailableCardLabelsOverride
) + (initialShowCardsByPosition?.let { mapOf("initialShowCardsByPosition" to it.mapKeys { (k, _) -> k.name }) } ?: emptyMap())
