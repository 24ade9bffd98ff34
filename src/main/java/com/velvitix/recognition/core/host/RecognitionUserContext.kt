/*
 * Snapshot of user login and selected game settings; every field except isLoggedIn may be null.
 */
package com.velvitix.recognition.core.host

data class RecognitionUserContext(
    val userId: String?,
    val isLoggedIn: Boolean,
    val entitlementSummary: String?,
    val selectedGameName: String?,
    val selectedGameMode: String?,
    val playerCount: Int?,
    val deckCount: Int?,
)
