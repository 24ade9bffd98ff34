/*
 * Lists the two membership tiers, VIP and SVIP, as enum constants.
 */
package com.velvitix.windows.app.membership

enum class WindowsMembershipTier {
    VIP,
    SVIP,
}
