/*
 * Names six kinds of top membership entry; no behaviour is attached here.
 */
package com.velvitix.windows.app.ui.components

enum class WindowsMembershipTopEntryKind {
  TRY_NOW,
  BUY_NOW,
  ACTIVE_VIP,
  ACTIVE_SVIP,
  EXPIRED,
  UNVERIFIED,
}
