/*
 * Holds the palette as raw ARGB numbers in Long constants, so each can be a compile-time const.
 * WindowsPokerColors wraps each one in a Compose Color, and the theme reads those wrappers, not
 * these numbers.
 */
package com.velvitix.windows.app.ui.theme

object WindowsPokerColorTokens {
    /**
     * Each value is laid out as 0xAARRGGBB and typed Long, because a literal with the top bit set
     * does not fit in a Kotlin Int.
     */
    const val Dark0: Long = 0xFF141414
    const val Dark1: Long = 0xFF1F1F1F
    const val Dark2: Long = 0xFF262626
    const val Dark3: Long = 0xFF434343
    const val Dark4: Long = 0xFF595959
    const val Dark5: Long = 0xFF8C8C8C
    const val Dark6: Long = 0XFFBFBFBF
    const val Dark7: Long = 0xFFF0F0F0
    const val Dark10: Long = 0xffffffff

    const val Primary1: Long = 0XFFFFFDF0
    const val Primary5: Long = 0XFFFFECB5
    const val Primary6: Long = 0XFFFFE395
    const val Primary8: Long = 0XFFC4AF75
    const val Primary9: Long = 0XFF897C55
    const val Primary10: Long = 0XFF4F4834
    const val Primary11: Long = 0XFF332D1E
    const val Primary12: Long = 0XFF201E1A

    const val Danger6: Long = 0xffff3140
    const val MembershipRecommendation: Long = 0XFFFF4245
    const val GoldenColor: Long = 0XFFFFD278
}
