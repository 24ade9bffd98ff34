/*
 * Holds the event-name strings shared by analytics callers, grouped by area: pages, purchase
 * entry, SMS login and logout, tracking and screen capture, profile actions and update checks.
 */
package com.velvitix.windows.app.analytics

/**
 * 业务指标事件名常量
 */
object WindowsMetricsEvents {
    // 页面统计
    const val PAGE_AI_RECORD = "Page_AIRecord"
    const val PAGE_PROFILE = "Page_Profile"

    // 付费行为
    const val PURCHASE_ENTRY_CLICKED = "Purchase_Entry_Clicked"

    // 登录流程
    const val SMS_CODE_SENDING = "Auth_SMS_CodeSending"
    const val SMS_CODE_SENT = "Auth_SMS_CodeSent"
    const val SMS_LOGIN_STARTED = "Auth_SMS_LoginStarted"
    /**
     * The success and failure names put an underscore before the outcome, while the sending, sent
     * and started names do not; they are sent exactly as written.
     */
    const val SMS_LOGIN_SUCCESS = "Auth_SMS_Login_Success"
    const val SMS_LOGIN_FAILED = "Auth_SMS_Login_Failed"
    const val LOGIN_SUCCESS = "User_Login_Success"
    const val LOGOUT = "User_Logout"

    // 游戏和录制
    const val HOME_START_TRACKING = "Home_StartTracking"
    const val HOME_STOP_TRACKING = "Home_StopTracking"
    const val CAPTURE_START_ATTEMPT = "Recorder_ScreenCapture_Start_Attempt"
    const val CAPTURE_START_SUCCESS = "Recorder_ScreenCapture_Start_Success"
    const val CAPTURE_START_FAILED = "Recorder_ScreenCapture_Start_Failed"
    const val RECORDING_STOPPED = "Game_Recording_Stopped"
    const val GAME_MANUAL_RESET = "Game_Manual_Reset"
    /**
     * This is the only name in lowercase snake case; it is passed through unchanged like the
     * others.
     */
    const val WINDOWS_INFERENCE_PERFORMANCE_SUMMARY = "windows_inference_performance_summary"

    // Profile 账户行为
    const val PROFILE_COPY_ID = "Profile_CopyID"
    /**
     * This is a separate name from LOGOUT, so the same sign-out can be counted once for each
     * source.
     */
    const val PROFILE_LOGOUT = "Profile_AccountSettings_Logout"

    // 更新检测
    const val UPDATE_CHECK_ATTEMPT = "Update_Check_Attempt"
    const val UPDATE_CHECK_SUCCESS = "Update_Check_Success"
    const val UPDATE_CHECK_FAILED = "Update_Check_Failed"
}
