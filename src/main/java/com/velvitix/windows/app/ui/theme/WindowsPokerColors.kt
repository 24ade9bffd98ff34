/*
 * Turns each token into a Compose Color once, when the object is first used, so every composable
 * shares the same values instead of building new colours on each recomposition. Names match the
 * tokens with a lower-case first letter, so a new colour needs a constant there and a matching
 * line here.
 */
package com.velvitix.windows.app.ui.theme

import androidx.compose.ui.graphics.Color

object WindowsPokerColors {
    /**
     * Color(Long) reads the low 32 bits as alpha, red, green and blue, so the token's value maps
     * straight onto the colour.
     */
    val dark0: Color = Color(WindowsPokerColorTokens.Dark0)
    val dark1: Color = Color(WindowsPokerColorTokens.Dark1)
    val dark2: Color = Color(WindowsPokerColorTokens.Dark2)
    val dark3: Color = Color(WindowsPokerColorTokens.Dark3)
    val dark4: Color = Color(WindowsPokerColorTokens.Dark4)
    val dark5: Color = Color(WindowsPokerColorTokens.Dark5)
    val dark6: Color = Color(WindowsPokerColorTokens.Dark6)
    val dark7: Color = Color(WindowsPokerColorTokens.Dark7)
    val dark10: Color = Color(WindowsPokerColorTokens.Dark10)

    /**
     * The dark scheme uses primary6 as its primary and primary11 as its primary container.
     */
    val primary1: Color = Color(WindowsPokerColorTokens.Primary1)
    val primary5: Color = Color(WindowsPokerColorTokens.Primary5)
    val primary6: Color = Color(WindowsPokerColorTokens.Primary6)
    val primary8: Color = Color(WindowsPokerColorTokens.Primary8)
    val primary9: Color = Color(WindowsPokerColorTokens.Primary9)
    val primary10: Color = Color(WindowsPokerColorTokens.Primary10)
    val primary11: Color = Color(WindowsPokerColorTokens.Primary11)
    val primary12: Color = Color(WindowsPokerColorTokens.Primary12)

    val danger6: Color = Color(WindowsPokerColorTokens.Danger6)
    val membershipRecommendation: Color = Color(WindowsPokerColorTokens.MembershipRecommendation)
    val goldenColor: Color = Color(WindowsPokerColorTokens.GoldenColor)
}
