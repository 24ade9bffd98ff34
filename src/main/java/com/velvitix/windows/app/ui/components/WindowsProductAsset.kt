/*
 * Each constant carries the absolute resource path of one image, under either /images/ or /ui/.
 * Callers such as WindowsBrandMark pick a constant, so renaming a constant keeps its file, while
 * editing a path changes which file loads.
 */
package com.velvitix.windows.app.ui.components

internal enum class WindowsProductAsset(val resourcePath: String) {
  RADIUS_LOGO("/images/radius_logo.png"),
  AI_RECORD("/ui/jipai_selected.png"),
  HELP("/ui/help_selected.png"),
  PROFILE("/ui/my_selected.png"),
  AVATAR("/ui/avatar.png"),
  AVATAR_HIGHLIGHT("/ui/avatar_highlight.png"),
  CUSTOMER_SERVICE("/ui/headphone.png"),
  RECORDING_ENTRY("/ui/ic_ai_record_video_entry.png"),
  LOCK("/ui/lock.png"),
  VIP_CROWN("/ui/vip_crown2.png"),
  SVIP_CROWN("/ui/svip_crown2.png"),
  TRY_NOW("/images/try_now.png"),
  NEW_USER("/images/new_user.png"),
  BUY_NOW("/images/buy_now.png"),
  RENEW_NOW("/images/renew_now.png"),
  WARNING("/ui/warning_y.png"),
}
