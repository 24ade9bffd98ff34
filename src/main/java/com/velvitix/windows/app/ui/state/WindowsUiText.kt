/*
 * Holds the client's user-facing text as compile-time string constants in one object, plus three
 * small formatters for messages that carry a runtime value. Each literal is written with Unicode
 * escape sequences, so the source stays ASCII while the compiled value is the full text. The
 * constants are independent of one another: several hold equal values or repeat the same figures,
 * and each copy has to be edited on its own. A private list repeats the constants in declaration
 * order and is handed out through allVisibleTexts. The formatters' results are not in that list.
 */
package com.velvitix.windows.app.ui.state

/**
 * As a Kotlin object this is a lazily created singleton. Reading a const val does not create it,
 * because such values are inlined at each use site. Touching visibleTexts, allVisibleTexts or a
 * formatter does create it, and that builds the list once. Because the constants are copied into
 * callers at compile time, code compiled against an older build keeps the old text until it is
 * recompiled.
 */
object WindowsUiText {
    /**
     * appName, pageAiRecord and membershipHeroTitle use exactly the same escape sequence, so the
     * three compare equal. Changing one leaves the other two as they were.
     */
    const val appName = "AI\u6251\u514b\u8bb0\u724c\u5668"
    const val pageAiRecord = "AI\u6251\u514b\u8bb0\u724c\u5668"
    const val pageMembership = "\u4f1a\u5458\u8ba2\u9605"
    const val pageHelpCenter = "\u5e2e\u52a9\u4e2d\u5fc3"
    const val pageProfile = "\u6211\u7684"
    const val trial = "\u7acb\u5373\u8bd5\u7528"
    /**
     * vip and svip are plain ASCII, and the same letters are also typed inline inside several
     * longer literals below, such as the upgrade, blocked and promotion texts. Editing these two
     * constants does not change those.
     */
    const val vip = "VIP"
    const val svip = "SVIP"
    const val stopRecording = "\u505c\u6b62\u8bb0\u724c"
    const val stopRecordingDone = "\u8bb0\u724c\u5df2\u505c\u6b62"
    const val recordingStarting = "\u6b63\u5728\u542f\u52a8\u8bb0\u724c"
    const val recordingStopping = "\u6b63\u5728\u505c\u6b62\u8bb0\u724c"
    /**
     * These three prefix constants hold only a leading label. This object does no joining, so any
     * separator between the label and the value that follows must be inside the literal or added
     * by whoever builds the final line.
     */
    const val recordingProcessedFramesPrefix = "\u5df2\u5904\u7406\u5e27\u6570\uff1a"
    const val recordingRecognizedLabelsPrefix = "\u6700\u8fd1\u8bc6\u522b\uff1a"
    const val recordingPostprocessErrorPrefix = "\u540e\u5904\u7406\u72b6\u6001\uff1a"
    /**
     * contactService and customerServiceQrTitle are written with identical escapes and therefore
     * compare equal.
     */
    const val contactService = "\u8054\u7cfb\u5ba2\u670d"
    const val customerServiceUnavailable = "\u5ba2\u670d\u6682\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5"
    const val login = "\u767b\u5f55"
    const val logout = "\u9000\u51fa\u767b\u5f55"
    const val phoneNumber = "\u624b\u673a\u53f7"
    const val sendCode = "\u53d1\u9001\u9a8c\u8bc1\u7801"
    const val resendCode = "\u91cd\u65b0\u53d1\u9001"
    const val verificationCode = "\u9a8c\u8bc1\u7801"
    const val confirmLogin = "\u786e\u8ba4\u767b\u5f55"
    const val back = "\u8fd4\u56de"
    const val cancel = "\u53d6\u6d88"
    const val retry = "\u91cd\u8bd5"
    /**
     * userAgreement and privacyPolicy are repeated verbatim as aboutUserAgreement and
     * aboutPrivacyPolicy further down. The pairs are separate constants and drift apart if only
     * one side is edited.
     */
    const val userAgreement = "\u7528\u6237\u534f\u8bae"
    const val privacyPolicy = "\u9690\u79c1\u653f\u7b56"
    const val agreementPrefix = "\u6211\u5df2\u9605\u8bfb\u5e76\u540c\u610f"
    const val loginPhoneHint = "\u8bf7\u8f93\u5165\u4e2d\u56fd\u5927\u9646\u624b\u673a\u53f7"
    /**
     * The ASCII digit 4 here is fixed text, not a value read from anywhere else. If the figure it
     * stands for changes, this string must be edited by hand. promotionCodeHint carries its own
     * literal 4 in the same way.
     */
    const val loginCodeHint = "\u8bf7\u8f93\u5165\u6536\u5230\u7684 4 \u4f4d\u9a8c\u8bc1\u7801"
    const val needVipTitle = "\u9700\u8981 VIP"
    const val needSvipTitle = "\u9700\u8981 SVIP"
    const val upgradeNow = "\u7acb\u5373\u5347\u7ea7"
    /**
     * The digit ranges 2-3 and 4-6 in vipUpgradeBody and svipUpgradeBody are typed directly into
     * the text. The same ranges are typed again in startBlockedNeedVip and startBlockedNeedSvip,
     * and in another form in the two membership description constants. No code here keeps these
     * six strings in step.
     */
    const val vipUpgradeBody = "VIP \u4f1a\u5458\u53ef\u4f7f\u7528 2-3 \u4eba\u6a21\u5f0f\uff0c\u5347\u7ea7\u540e\u89e3\u9501\u8bb0\u724c\u529f\u80fd\u3002"
    const val svipUpgradeBody = "4-6 \u4eba\u73a9\u6cd5\u4e3a SVIP \u7279\u6709\uff0c\u5347\u7ea7\u540e\u53ef\u4f7f\u7528\u3002"
    const val membershipRenewalNotice = "\u60a8\u7684\u4f1a\u5458\u5df2\u5230\u671f\uff0c\u7eed\u8d39\u540e\u53ef\u7ee7\u7eed\u4f7f\u7528\u8bb0\u724c\u529f\u80fd\u3002"
    /**
     * membershipUnverifiedTitle and membershipUnverified further down are built from the same
     * escapes and compare equal.
     */
    const val membershipUnverifiedTitle = "\u4f1a\u5458\u72b6\u6001\u5f85\u9a8c\u8bc1"
    const val membershipUnverifiedBody = "\u6682\u65f6\u65e0\u6cd5\u786e\u8ba4\u4f1a\u5458\u6743\u76ca\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5\u3002"
    const val deviceMismatchTitle = "\u8d26\u53f7\u5df2\u5728\u5176\u4ed6\u8bbe\u5907\u767b\u5f55"
    const val deviceMismatchBody = "\u60a8\u7684\u8d26\u53f7\u5df2\u5728\u5176\u4ed6\u8bbe\u5907\u767b\u5f55\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55\u3002"
    const val loginAgain = "\u91cd\u65b0\u767b\u5f55"
    const val customerServiceQrTitle = "\u8054\u7cfb\u5ba2\u670d"
    const val customerServiceQrBody = "\u4f7f\u7528\u5fae\u4fe1\u626b\u4e00\u626b\u8054\u7cfb\u5ba2\u670d"
    const val customerServiceQrLoading = "\u4e8c\u7ef4\u7801\u52a0\u8f7d\u4e2d\u2026"
    /**
     * membershipExpirePrefix ends with a literal space inside the quotes, so anything appended
     * straight after it is already separated. membershipExpiredSuffix has no such leading space.
     */
    const val membershipExpirePrefix = "\u6709\u6548\u671f\u81f3 "
    const val permissionSettings = "\u6743\u9650\u8bbe\u7f6e"
    const val setupVideo = "\u8bbe\u7f6e\u89c6\u9891"
    const val tutorialVideo = "\u6559\u5b66\u89c6\u9891"
    /**
     * The five numbered step texts, from chooseGamePlatform to chooseCaptureWindow, each begin
     * with their own ASCII digit from 1 to 5, and chooseSubMode has none. Reordering or inserting
     * a step therefore means renumbering these literals by hand.
     */
    const val chooseGamePlatform = "1\u3001\u9009\u62e9\u6e38\u620f\u5e73\u53f0"
    const val supportedGamesHint = "\u652f\u6301 300+\u6e38\u620f"
    const val choosePlayMode = "2\u3001\u9009\u62e9\u73a9\u6cd5"
    const val chooseSubMode = "\u7ec6\u5206\u73a9\u6cd5"
    const val chooseSubModePlaceholder = "\u8bf7\u9009\u62e9\u7ec6\u5206\u73a9\u6cd5"
    const val choosePlayerCount = "3\u3001\u9009\u62e9\u73a9\u5bb6\u4eba\u6570"
    const val chooseDeckCount = "4\u3001\u51e0\u526f\u724c"
    const val chooseCaptureWindow = "5\u3001\u9009\u62e9\u6e38\u620f\u7a97\u53e3\u3010\u5148\u5f00\u542f\u6e38\u620f\u9875\u9762\uff0c\u518d\u70b9\u51fb\u6b64\u5904\u9009\u62e9\u6b63\u786e\u7684\u6e38\u620f\u7a97\u53e3\u3011"
    /**
     * captureWindowPlaceholder and startBlockedWindowNotSelected share one escape sequence, and
     * captureWindowChoose equals windowBrowserTitle, so each pair renders identically.
     */
    const val captureWindowPlaceholder = "\u8bf7\u9009\u62e9\u8981\u8bb0\u724c\u7684\u6e38\u620f\u7a97\u53e3"
    const val captureWindowRefresh = "\u5237\u65b0\u7a97\u53e3"
    const val captureWindowChoose = "\u9009\u62e9\u6e38\u620f\u7a97\u53e3"
    const val captureWindowChange = "\u66f4\u6362\u7a97\u53e3"
    const val windowBrowserTitle = "\u9009\u62e9\u6e38\u620f\u7a97\u53e3"
    const val windowBrowserSubtitle = "\u5355\u51fb\u4e00\u4e2a\u7a97\u53e3\u5373\u53ef\u5b8c\u6210\u9009\u62e9"
    const val windowBrowserSearchHint = "\u641c\u7d22\u7a97\u53e3\u540d\u79f0\u6216\u5e94\u7528"
    const val windowBrowserEmpty = "\u6ca1\u6709\u627e\u5230\u53ef\u9009\u62e9\u7684\u7a97\u53e3"
    /**
     * This literal and startUnsupportedOs are identical, and both hard-code the same minimum
     * Windows release in ASCII. Changing the supported minimum means editing both constants.
     */
    const val windowBrowserUnsupportedOs = "\u5f53\u524d\u7cfb\u7edf\u7248\u672c\u8fc7\u4f4e\uff0c\u8bf7\u5347\u7ea7\u81f3 Windows 7 SP1 64 \u4f4d\u6216\u66f4\u9ad8\u7248\u672c"
    const val windowBrowserVersionUnavailable = "\u65e0\u6cd5\u8bc6\u522b\u5f53\u524d Windows \u7248\u672c\uff0c\u8bf7\u68c0\u67e5\u7cfb\u7edf\u7ec4\u4ef6\u540e\u91cd\u8bd5"
    const val windowBrowserCaptureUnavailable = "\u5f53\u524d\u7cfb\u7edf\u65e0\u6cd5\u4f7f\u7528\u7a97\u53e3\u6355\u83b7\uff0c\u8bf7\u68c0\u67e5\u7cfb\u7edf\u7ec4\u4ef6\u540e\u91cd\u8bd5"
    /**
     * The key names Enter and Esc are written into the text. Nothing in this object binds keys, so
     * the wording has to be kept in line with the actual key handling by hand.
     */
    const val windowBrowserKeyboardHint = "\u2191 \u2193 \u79fb\u52a8\u9009\u62e9 \u00b7 Enter \u786e\u8ba4 \u00b7 Esc \u5173\u95ed"
    const val add = "\u6dfb\u52a0"
    const val startRecording = "\u5f00\u59cb\u8bb0\u724c"
    const val loggedOut = "\u672a\u767b\u5f55"
    const val noMembership = "\u65e0\u4f1a\u5458"
    const val membershipUnverified = "\u4f1a\u5458\u72b6\u6001\u5f85\u9a8c\u8bc1"
    const val membershipExpiredSuffix = "\u5df2\u8fc7\u671f"
    const val adjustWindow = "\u8c03\u6574\u8bb0\u724c\u7a97\u53e3\u5927\u5c0f"
    const val accountSettings = "\u8d26\u53f7\u8bbe\u7f6e"
    const val promotionCode = "\u7ed1\u5b9a\u9080\u8bf7\u7801"
    const val promotionClaimed = "\u5df2\u9886\u53d6"
    const val promotionDialogTitle = "\u586b\u5199\u9080\u8bf7\u7801"
    const val promotionBoundTitle = "\u9080\u8bf7\u7801\u5df2\u586b\u5199"
    const val promotionCodeHint = "\u8bf7\u8f93\u5165 4 \u4f4d\u9080\u8bf7\u7801"
    const val promotionCodeRequired = "\u8bf7\u8f93\u5165\u56db\u4f4d\u9080\u8bf7\u7801"
    const val promotionStatusUnavailable = "\u6682\u65f6\u65e0\u6cd5\u83b7\u53d6\u9080\u8bf7\u7801\u72b6\u6001\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"
    const val promotionBindUnavailable = "\u7ed1\u5b9a\u6682\u65f6\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"
    const val promotionAttemptsExhausted = "\u9080\u8bf7\u7801\u65e0\u6548\uff0c\u5f53\u524d\u8d26\u53f7\u5df2\u65e0\u6cd5\u7ee7\u7eed\u586b\u5199"
    /**
     * promotionBindSuccess, promotionForceHint, promotionOptionalHint and promotionBoundHint each
     * spell out the same literal 1 and SVIP. Changing that figure therefore takes four separate
     * edits.
     */
    const val promotionBindSuccess = "\u7ed1\u5b9a\u6210\u529f\uff0c\u5df2\u9886\u53d6 1 \u5929 SVIP"
    const val promotionForceHint = "\u586b\u5199\u9080\u8bf7\u7801\u540e\u53ef\u9886\u53d6 1 \u5929 SVIP"
    const val promotionOptionalHint = "\u586b\u5199\u9080\u8bf7\u7801\u53ef\u9886\u53d6 1 \u5929 SVIP"
    const val promotionBoundHint = "\u5df2\u586b\u5199\uff0c\u5e76\u83b7\u5f97\u4e86 1 \u5929 SVIP"
    const val aboutUs = "\u5173\u4e8e\u6211\u4eec"
    const val aboutUserAgreement = "\u7528\u6237\u534f\u8bae"
    const val aboutPrivacyPolicy = "\u9690\u79c1\u653f\u7b56"
    const val paymentServiceAgreement = "\u4ed8\u8d39\u670d\u52a1\u534f\u8bae"
    const val productPrincipleStatement = "\u4ea7\u54c1\u539f\u7406\u58f0\u660e"
    const val productPrincipleDeclaration = "\u7533\u660e"
    /**
     * Kotlin accepts + between string literals in a const val, so this multi-line body is still a
     * single compile-time constant. The split only keeps source lines short, and the pieces are
     * joined with no separator added between them.
     */
    const val productPrincipleDeclarationBody =
        "\u672cAPP\u662f\u4e00\u6b3e\u901a\u7528\u6251\u514b\u6587\u5b57\u8bc6\u522b\u8f6f\u4ef6\uff0c" +
            "\u4ec5\u901a\u8fc7\u8bc6\u522b\u624b\u673a\u5c4f\u5e55\u4e0a\u7684\u6570\u5b57\u548c\u6587\u5b57" +
            "\u8fdb\u884c\u7edf\u8ba1\uff0c\u4ec5\u8bfb\u53d6\u5c4f\u5e55\u8868\u5c42\u53ef\u89c1\u753b\u9762\uff0c" +
            "\u4e0d\u5177\u5907\u4efb\u4f55\u8bfb\u53d6\u3001\u4fee\u6539\u6216\u7be1\u6539\u6e38\u620f\u5185" +
            "\u6570\u636e\u3001\u635f\u574f\u6e38\u620f\u5ba2\u6237\u7aef\u7684\u529f\u80fd\u3002\u672cAPP" +
            "\u7528\u4e8e\u7eaf\u4f11\u95f2\u5a31\u4e50\u573a\u666f\uff0c\u4e25\u7981\u5c06\u672cAPP\u7528\u4e8e" +
            "\u4efb\u4f55\u8d4c\u535a\u76f8\u5173\u6d3b\u52a8\uff0c\u4e00\u7ecf\u6838\u5b9e\u5b58\u5728\u6d89\u8d4c" +
            "\u4f7f\u7528\u884c\u4e3a\uff0c\u6211\u65b9\u5c06\u7acb\u5373\u7ec8\u6b62\u7528\u6237\u4f7f\u7528" +
            "\u6743\u9650\uff0c\u7531\u6b64\u4ea7\u751f\u7684\u5168\u90e8\u6cd5\u5f8b\u8d23\u4efb\u7531\u4f7f\u7528" +
            "\u8005\u81ea\u884c\u627f\u62c5\u3002"
    const val productPrincipleDisableTitle = "\u4f5c\u4e3a\u6e38\u620f\u65b9\uff0c\u5982\u4f55\u7981\u7528\u672c\u8bb0\u724c\u5668"
    /**
     * Built the same way as productPrincipleDeclarationBody: the pieces are joined end to end with
     * no added spacing, so any space or punctuation at a seam must sit inside one of the pieces.
     */
    const val productPrincipleDisableBody =
        "\u82e5\u60a8\u4f5c\u4e3a\u6e38\u620f\u65b9\uff0c\u4e0d\u5e0c\u671b\u672c\u8bb0\u724c\u5668\u80fd\u591f" +
            "\u8bc6\u522b\u8d35\u65b9\u6e38\u620f\u6251\u514b\uff0c\u8bf7\u7981\u7528\u5f55\u5c4f\u529f\u80fd" +
            "\u6216\u524d\u5f80\u672c\u5e94\u7528\u300a\u9690\u79c1\u653f\u7b56\u300b\u4e0e\u300a\u7528\u6237" +
            "\u534f\u8bae\u300b\u4e2d\u67e5\u770b\u7981\u7528\u65b9\u5f0f\u3002\u672cAPP\u4ec5\u8bc6\u522b\u5c4f" +
            "\u5e55\u5c55\u793a\u7684\u53ef\u89c6\u5316\u5185\u5bb9\uff0c\u65e0\u8bfb\u53d6\u3001\u7a7f\u900f" +
            "\u6e38\u620f\u5e95\u5c42\u6570\u636e\u7684\u80fd\u529b\u3002"
    const val helpDocuments = "\u5e2e\u52a9\u6587\u6863"
    const val mobileDownload = "\u624b\u673a\u7248\u8bb0\u724c\u5668\u4e0b\u8f7d"
    const val mobileDownloadTitle = "\u4e0b\u8f7d\u624b\u673a\u7248\u8bb0\u724c\u5668"
    const val mobileDownloadHint = "\u4f7f\u7528\u5fae\u4fe1\u626b\u4e00\u626b\u4e0b\u8f7dAPP"
    const val mobileDownloadQrFailed = "\u4e8c\u7ef4\u7801\u751f\u6210\u5931\u8d25\uff0c\u8bf7\u5173\u95ed\u540e\u91cd\u8bd5"
    const val copyAccountIdSuccess = "\u590d\u5236\u6210\u529f"
    const val copyAccountIdFailed = "\u590d\u5236\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5"
    const val copyright = "\u6d59ICP\u59072025148163\u53f7-1"
    /**
     * This is the third copy of the appName escapes. Editing the hero title here does not rename
     * the app, and editing appName does not change this title.
     */
    const val membershipHeroTitle = "AI\u6251\u514b\u8bb0\u724c\u5668"
    const val membershipHeroSubtitle = "\u5b9e\u65f6\u8bb0\u724c\u8f85\u52a9\uff0c\u8ba9\u6bcf\u4e00\u5c40\u66f4\u4ece\u5bb9"
    const val membershipCurrent = "\u5f53\u524d\u4f1a\u5458"
    const val membershipInactive = "\u672a\u5f00\u901a"
    const val membershipBenefits = "\u4f1a\u5458\u6743\u76ca"
    const val membershipBenefitPending = "\u9009\u62e9\u5957\u9910\u540e\u67e5\u770b\u5bf9\u5e94\u4f1a\u5458\u6743\u76ca"
    /**
     * Both description strings put a non-ASCII separator character between the digits instead of
     * the ASCII hyphen used in the upgrade and blocked texts. A text search for one form will not
     * find the other.
     */
    const val membershipVipDescription = "\u4ec5\u652f\u6301 2\u00b73 \u4eba\u73a9\u6cd5"
    const val membershipSvipDescription = "\u652f\u63012\u00b73\u00b74\u00b75\u00b76\u73a9\u6cd5 \u5168\u90e8\u73a9\u6cd5"
    const val membershipRecommended = "\u63a8\u8350"
    const val membershipBestValue = "\u8d85\u5212\u7b97"
    const val membershipMonthlyOnly = "\u6bcf\u6708\u4ec5\u9700"
    const val membershipEffectiveImmediately = "\u5f00\u901a\u540e\u7acb\u5373\u751f\u6548"
    /**
     * dayUnit holds only a unit, with no number and no space. No formatter in this object joins a
     * count to it.
     */
    const val dayUnit = "\u5929"
    /**
     * paymentQrTitle and paymentCreateQr are equal strings.
     */
    const val paymentQrTitle = "\u5fae\u4fe1\u626b\u7801\u652f\u4ed8"
    const val paymentWaiting = "\u7b49\u5f85\u5fae\u4fe1\u626b\u7801\u652f\u4ed8"
    const val paymentAgreementPrefix = "\u652f\u4ed8\u5373\u8868\u793a\u540c\u610f"
    /**
     * paymentAgreement is the escape run of paymentServiceAgreement with one extra character on
     * each side. The two never compare equal, and an edit to one does not reach the other.
     */
    const val paymentAgreement = "\u300a\u4ed8\u8d39\u670d\u52a1\u534f\u8bae\u300b"
    const val paymentSelectPlan = "\u8bf7\u9009\u62e9\u4f1a\u5458\u5957\u9910"
    const val paymentCreateQr = "\u5fae\u4fe1\u626b\u7801\u652f\u4ed8"
    const val paymentRetry = "\u91cd\u65b0\u751f\u6210\u4e8c\u7ef4\u7801"
    /**
     * paymentClose and close are identical literals.
     */
    const val paymentClose = "\u5173\u95ed"
    const val paymentFailed = "\u652f\u4ed8\u672a\u5b8c\u6210\uff0c\u8bf7\u91cd\u65b0\u751f\u6210\u4e8c\u7ef4\u7801"
    const val paymentScanHint = "\u8bf7\u4f7f\u7528\u5fae\u4fe1\u626b\u7801\u652f\u4ed8\uff0c\u652f\u4ed8\u5b8c\u6210\u540e\u4f1a\u5458\u4f1a\u81ea\u52a8\u751f\u6548"
    const val paymentLoginRequired = "\u8bf7\u5148\u767b\u5f55\u540e\u8d2d\u4e70\u4f1a\u5458"
    const val paymentNoPlans = "\u6682\u65e0\u53ef\u8d2d\u4e70\u7684\u4f1a\u5458\u5957\u9910"
    const val paymentRequestFailed = "\u652f\u4ed8\u670d\u52a1\u6682\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"
    const val paymentActivating = "\u652f\u4ed8\u6210\u529f\uff0c\u6b63\u5728\u5f00\u901a\u4f1a\u5458"
    const val paymentSucceeded = "\u652f\u4ed8\u6210\u529f\uff0c\u4f1a\u5458\u5df2\u751f\u6548"
    const val paymentExpired = "\u4e8c\u7ef4\u7801\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u751f\u6210"
    const val helpBlackScreen = "\u5fae\u4e50\u9ed1\u5c4f\u5e38\u89c1\u95ee\u9898"
    const val helpPermission = "\u6743\u9650\u8bbe\u7f6e\u6559\u7a0b"
    const val helpVideo = "\u89c6\u9891\u6559\u7a0b"
    const val helpFeedback = "\u95ee\u9898\u53cd\u9988"
    const val startBlockedMissingGamePlatform = "\u8bf7\u5148\u9009\u62e9\u6e38\u620f\u5e73\u53f0"
    const val startBlockedNeedLogin = "\u8bf7\u5148\u767b\u5f55"
    /**
     * The startBlocked group and the start result and failure texts below are plain messages.
     * Nothing in this object chooses among them or pairs a failure message with a help text such
     * as startFailureHelp, startMinimizedHelp or startRepairHelp.
     */
    const val startBlockedNeedVip = "2-3 \u4eba\u6a21\u5f0f\u9700\u8981 VIP \u4f1a\u5458"
    const val startBlockedNeedSvip = "4-6 \u4eba\u6a21\u5f0f\u9700\u8981 SVIP \u4f1a\u5458"
    const val startBlockedMembershipUnverified = "\u6682\u65f6\u65e0\u6cd5\u9a8c\u8bc1\u4f1a\u5458\u72b6\u6001\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5"
    const val startBlockedPlayerCountUnsupported = "\u5f53\u524d\u4eba\u6570\u6682\u4e0d\u652f\u6301"
    const val startBlockedConfigUnavailable = "\u914d\u7f6e\u6682\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5"
    const val startBlockedWindowNotSelected = "\u8bf7\u9009\u62e9\u8981\u8bb0\u724c\u7684\u6e38\u620f\u7a97\u53e3"
    const val startReadyRuntimePending = "Windows \u8bb0\u724c\u80fd\u529b\u6b63\u5728\u63a5\u5165\u4e2d"
    const val startRunning = "\u5df2\u5f00\u59cb\u76d1\u542c\u6240\u9009\u7a97\u53e3"
    const val startAlreadyRunning = "\u8bb0\u724c\u5df2\u5728\u8fd0\u884c\u4e2d"
    const val startWindowClosed = "\u6240\u9009\u7a97\u53e3\u5df2\u5173\u95ed\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9"
    const val startWindowNotCapturable = "\u8be5\u7a97\u53e3\u6682\u4e0d\u652f\u6301\u6355\u83b7\uff0c\u8bf7\u5c1d\u8bd5\u91cd\u65b0\u6253\u5f00\u6e38\u620f\u7a97\u53e3"
    const val startWindowOccluded = "\u6e38\u620f\u7a97\u53e3\u88ab\u5176\u4ed6\u7a97\u53e3\u906e\u6321\uff0c\u8bf7\u4fdd\u6301\u6e38\u620f\u5b8c\u6574\u53ef\u89c1"
    const val startCaptureUnsupported = "\u5f53\u524d Windows \u7248\u672c\u6682\u4e0d\u652f\u6301\u7a97\u53e3\u6355\u83b7"
    const val startUnsupportedOs = "\u5f53\u524d\u7cfb\u7edf\u7248\u672c\u8fc7\u4f4e\uff0c\u8bf7\u5347\u7ea7\u81f3 Windows 7 SP1 64 \u4f4d\u6216\u66f4\u9ad8\u7248\u672c"
    const val startWindowMinimized = "\u6e38\u620f\u7a97\u53e3\u4ecd\u5904\u4e8e\u6700\u5c0f\u5316\u72b6\u6001\uff0c\u8bf7\u6062\u590d\u6e38\u620f\u7a97\u53e3\u540e\u91cd\u8bd5"
    const val startNativeMissing = "\u8bb0\u724c\u7ec4\u4ef6\u7f3a\u5931\uff0c\u8bf7\u91cd\u65b0\u5b89\u88c5\u5ba2\u6237\u7aef"
    const val startCaptureFailed = "\u65e0\u6cd5\u8bfb\u53d6\u6240\u9009\u6e38\u620f\u7a97\u53e3\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u7a97\u53e3\u540e\u518d\u8bd5"
    const val startFrameTimeout = "\u6682\u65f6\u6ca1\u6709\u8bfb\u53d6\u5230\u6e38\u620f\u753b\u9762\uff0c\u8bf7\u786e\u8ba4\u7a97\u53e3\u672a\u6700\u5c0f\u5316"
    const val startModelLoadFailed = "\u8bc6\u522b\u6a21\u578b\u52a0\u8f7d\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u5b89\u88c5\u5ba2\u6237\u7aef"
    const val startRecognitionFailed = "\u8bc6\u522b\u8fd0\u884c\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"
    const val startFailureHelp = "\u5efa\u8bae\u91cd\u65b0\u9009\u62e9\u6e38\u620f\u7a97\u53e3\uff1b\u5982\u679c\u4ecd\u5931\u8d25\uff0c\u8bf7\u5173\u95ed\u5e76\u91cd\u65b0\u6253\u5f00\u6e38\u620f\u540e\u91cd\u8bd5\u3002"
    const val startOcclusionHelp = "\u5f53\u524d\u6b63\u5728\u4f7f\u7528\u517c\u5bb9\u6355\u83b7\u3002\u8bf7\u79fb\u5f00\u8986\u76d6\u6e38\u620f\u7684\u7a97\u53e3\uff0c\u8bb0\u724c\u5668\u60ac\u6d6e\u7a97\u4e5f\u4e0d\u8981\u538b\u4f4f\u6e38\u620f\u753b\u9762\u3002"
    const val startMinimizedHelp = "\u7a0b\u5e8f\u4f1a\u81ea\u52a8\u5c1d\u8bd5\u6062\u590d\u6e38\u620f\uff1b\u5982\u679c\u4ecd\u5931\u8d25\uff0c\u8bf7\u5148\u5728\u4efb\u52a1\u680f\u6253\u5f00\u6e38\u620f\uff0c\u518d\u70b9\u51fb\u91cd\u8bd5\u3002"
    const val showGameAndRetry = "\u663e\u793a\u6e38\u620f\u5e76\u91cd\u8bd5"
    const val startRepairHelp = "\u5efa\u8bae\u5b89\u88c5\u6700\u65b0\u7248\u672c\u540e\u91cd\u8bd5\uff1b\u5982\u679c\u4ecd\u5931\u8d25\uff0c\u8bf7\u8054\u7cfb\u5ba2\u670d\u5e76\u63d0\u4f9b\u95ee\u9898\u7f16\u53f7\u3002"
    const val startGenericHelp = "\u8bf7\u91cd\u65b0\u5c1d\u8bd5\uff1b\u5982\u679c\u4ecd\u5931\u8d25\uff0c\u8bf7\u8054\u7cfb\u5ba2\u670d\u5e76\u63d0\u4f9b\u95ee\u9898\u7f16\u53f7\u3002"
    const val reselectWindow = "\u91cd\u65b0\u9009\u62e9\u7a97\u53e3"
    const val issueReference = "\u95ee\u9898\u7f16\u53f7"
    const val startFailureTitle = "\u5f00\u59cb\u8bb0\u724c\u5931\u8d25"
    const val copyErrorDetails = "\u590d\u5236\u8be6\u7ec6\u4fe1\u606f"
    const val errorDetailsCopied = "\u8be6\u7ec6\u4fe1\u606f\u5df2\u590d\u5236"
    const val errorDetailsCopyHint = "\u590d\u5236\u540e\u53ef\u76f4\u63a5\u53d1\u9001\u7ed9\u5ba2\u670d\uff0c\u5e2e\u52a9\u66f4\u5feb\u5b9a\u4f4d\u95ee\u9898\u3002"
    const val close = "\u5173\u95ed"

    /**
     * visibleTexts repeats each constant declared above exactly once, in declaration order, and
     * nothing else. Kotlin gives no automatic way here to collect an object's constants, so a new
     * constant that is not added by hand is silently missing from allVisibleTexts. Because several
     * constants share a value, the list is longer than its number of distinct strings, and a set
     * built from it comes out smaller. The trailing comma after close is legal Kotlin and lets
     * entries be appended without touching the line before.
     */
    private val visibleTexts = listOf(
        appName,
        pageAiRecord,
        pageMembership,
        pageHelpCenter,
        pageProfile,
        trial,
        vip,
        svip,
        stopRecording,
        stopRecordingDone,
        recordingStarting,
        recordingStopping,
        recordingProcessedFramesPrefix,
        recordingRecognizedLabelsPrefix,
        recordingPostprocessErrorPrefix,
        contactService,
        customerServiceUnavailable,
        login,
        logout,
        phoneNumber,
        sendCode,
        resendCode,
        verificationCode,
        confirmLogin,
        back,
        cancel,
        retry,
        userAgreement,
        privacyPolicy,
        agreementPrefix,
        loginPhoneHint,
        loginCodeHint,
        needVipTitle,
        needSvipTitle,
        upgradeNow,
        vipUpgradeBody,
        svipUpgradeBody,
        membershipRenewalNotice,
        membershipUnverifiedTitle,
        membershipUnverifiedBody,
        deviceMismatchTitle,
        deviceMismatchBody,
        loginAgain,
        customerServiceQrTitle,
        customerServiceQrBody,
        customerServiceQrLoading,
        membershipExpirePrefix,
        permissionSettings,
        setupVideo,
        tutorialVideo,
        chooseGamePlatform,
        supportedGamesHint,
        choosePlayMode,
        chooseSubMode,
        chooseSubModePlaceholder,
        choosePlayerCount,
        chooseDeckCount,
        chooseCaptureWindow,
        captureWindowPlaceholder,
        captureWindowRefresh,
        captureWindowChoose,
        captureWindowChange,
        windowBrowserTitle,
        windowBrowserSubtitle,
        windowBrowserSearchHint,
        windowBrowserEmpty,
        windowBrowserUnsupportedOs,
        windowBrowserVersionUnavailable,
        windowBrowserCaptureUnavailable,
        windowBrowserKeyboardHint,
        add,
        startRecording,
        loggedOut,
        noMembership,
        membershipUnverified,
        membershipExpiredSuffix,
        adjustWindow,
        accountSettings,
        promotionCode,
        promotionClaimed,
        promotionDialogTitle,
        promotionBoundTitle,
        promotionCodeHint,
        promotionCodeRequired,
        promotionStatusUnavailable,
        promotionBindUnavailable,
        promotionAttemptsExhausted,
        promotionBindSuccess,
        promotionForceHint,
        promotionOptionalHint,
        promotionBoundHint,
        aboutUs,
        aboutUserAgreement,
        aboutPrivacyPolicy,
        paymentServiceAgreement,
        productPrincipleStatement,
        productPrincipleDeclaration,
        productPrincipleDeclarationBody,
        productPrincipleDisableTitle,
        productPrincipleDisableBody,
        helpDocuments,
        mobileDownload,
        mobileDownloadTitle,
        mobileDownloadHint,
        mobileDownloadQrFailed,
        copyAccountIdSuccess,
        copyAccountIdFailed,
        copyright,
        membershipHeroTitle,
        membershipHeroSubtitle,
        membershipCurrent,
        membershipInactive,
        membershipBenefits,
        membershipBenefitPending,
        membershipVipDescription,
        membershipSvipDescription,
        membershipRecommended,
        membershipBestValue,
        membershipMonthlyOnly,
        membershipEffectiveImmediately,
        dayUnit,
        paymentQrTitle,
        paymentWaiting,
        paymentAgreementPrefix,
        paymentAgreement,
        paymentSelectPlan,
        paymentCreateQr,
        paymentRetry,
        paymentClose,
        paymentFailed,
        paymentScanHint,
        paymentLoginRequired,
        paymentNoPlans,
        paymentRequestFailed,
        paymentActivating,
        paymentSucceeded,
        paymentExpired,
        helpBlackScreen,
        helpPermission,
        helpVideo,
        helpFeedback,
        startBlockedMissingGamePlatform,
        startBlockedNeedLogin,
        startBlockedNeedVip,
        startBlockedNeedSvip,
        startBlockedMembershipUnverified,
        startBlockedPlayerCountUnsupported,
        startBlockedConfigUnavailable,
        startBlockedWindowNotSelected,
        startReadyRuntimePending,
        startRunning,
        startAlreadyRunning,
        startWindowClosed,
        startWindowNotCapturable,
        startWindowOccluded,
        startCaptureUnsupported,
        startUnsupportedOs,
        startWindowMinimized,
        startNativeMissing,
        startCaptureFailed,
        startFrameTimeout,
        startModelLoadFailed,
        startRecognitionFailed,
        startFailureHelp,
        startOcclusionHelp,
        startMinimizedHelp,
        showGameAndRetry,
        startRepairHelp,
        startGenericHelp,
        reselectWindow,
        issueReference,
        startFailureTitle,
        copyErrorDetails,
        errorDetailsCopied,
        errorDetailsCopyHint,
        close,
    )

    /**
     * The getter returns the same list instance on every call and makes no copy. It is typed as
     * List, so callers see no mutating methods. The first read forces the object's initialization,
     * which builds visibleTexts.
     */
    val allVisibleTexts: List<String>
        get() = visibleTexts

    /**
     * Builds the result with a string template: count is inserted between two fixed escape runs,
     * with a literal space on each side. For example, 3 yields the first run, a space, 3, a space,
     * then the second run. There is no check, so 0 or a negative count is printed as is.
     */
    fun windowBrowserResultCount(count: Int): String {
        return "\u627e\u5230 $count \u4e2a\u7a97\u53e3"
    }

    /**
     * Appends name directly after the fixed prefix with no separator added. An empty name returns
     * just the prefix, and the name is not trimmed or escaped.
     */
    fun windowBrowserSelected(name: String): String {
        return "\u5df2\u9009\u62e9\uff1a$name"
    }

    /**
     * Interpolates remaining with a space on each side, as windowBrowserResultCount does. Zero or
     * negative values are printed unchanged, so any limit on remaining must be checked before
     * calling. promotionAttemptsExhausted is a separate fixed constant that this function never
     * produces.
     */
    fun promotionInvalidCode(remaining: Int): String {
        return "\u9080\u8bf7\u7801\u4e0d\u5b58\u5728\uff0c\u4f60\u8fd8\u6709 $remaining \u6b21\u586b\u5199\u673a\u4f1a"
    }
}
