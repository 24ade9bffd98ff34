package com.velvitix.windows.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velvitix.windows.app.settings.WindowsBuildEnvironment
import com.velvitix.windows.app.ui.components.WindowsMembershipTopEntryKind
import com.velvitix.windows.app.ui.screens.WindowsAboutUsScreen
import com.velvitix.windows.app.ui.screens.WindowsAiRecordScreen
import com.velvitix.windows.app.ui.screens.WindowsHelpCenterScreen
import com.velvitix.windows.app.ui.screens.WindowsMembershipScreen
import com.velvitix.windows.app.ui.screens.WindowsProductPrincipleScreen
import com.velvitix.windows.app.ui.screens.WindowsProfileScreen
import com.velvitix.windows.app.ui.state.WindowsAiRecordUiState
import com.velvitix.windows.app.ui.state.WindowsDesktopUiState
import com.velvitix.windows.app.ui.state.WindowsNavigationRoute
import com.velvitix.windows.app.ui.state.startFailureClipboardText
import com.velvitix.windows.app.ui.theme.WindowsPokerColors
import com.velvitix.windows.app.update.WindowsUpdateRelease

// Rounded content panel: the page header above the screen for the selected route.
@Composable
private fun ContentSurface(
    uiState: WindowsDesktopUiState,
    mobileDownloadUrl: String,
    onUpdateAiState: ((WindowsAiRecordUiState) -> WindowsAiRecordUiState) -> Unit,
    onSearchSuggestions: suspend (String, String) -> List<String>,
    onBrowseCaptureWindows: () -> Unit,
    onStartRecording: () -> Unit,
    onStopRecording: () -> Unit,
    onSelectMembershipPlan: (String) -> Unit,
    onCreateMembershipPayment: () -> Unit,
    showMembershipPayment: Boolean,
    onDismissMembershipPayment: () -> Unit,
    onTopMembershipClick: (WindowsMembershipTopEntryKind) -> Unit,
    onLogin: () -> Unit,
    onLogout: () -> Unit,
    onContactService: () -> Unit,
    onCopyId: () -> Unit,
    onPromotion: () -> Unit,
    showAboutUs: Boolean,
    showProductPrinciple: Boolean,
    updateRelease: WindowsUpdateRelease?,
    updateStatus: String,
    updateBusy: Boolean,
    onUpdateAction: () -> Unit,
    onOpenAboutUs: () -> Unit,
    onCloseAboutUs: () -> Unit,
    onOpenProductPrinciple: () -> Unit,
    onCloseProductPrinciple: () -> Unit,
    onOpenProfileHelpCenter: () -> Unit,
    onCloseProfileHelpCenter: () -> Unit,
) {
    // One shape for both the surface and its 1dp border, so content and outline share the same 8dp
    // corners.
    val contentShape = RoundedCornerShape(8.dp)
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = WindowsPokerColors.dark0,
        shape = contentShape,
        border = BorderStroke(1.dp, WindowsPokerColors.dark3),
    ) {
        // The header is measured first, so the content box fills only the height that is left.
        Column {
            PageHeader(
                route = uiState.selectedRoute,
                title = when {
                    // The same precedence as the PROFILE branch below, so the header title matches
                    // the body when both flags are set. These overrides apply on every route, not
                    // only PROFILE.
                    showProductPrinciple -> "产品原理声明"
                    showAboutUs -> "关于我们"
                    else -> uiState.selectedRoute.title
                },
                isLoggedIn = uiState.profileState.isLoggedIn,
                membership = uiState.membershipState,
                onMembershipClick = onTopMembershipClick,
            )
            // Padding after fillMaxSize puts the 24dp and 18dp inset inside the panel, below the
            // header.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 24.dp, vertical = 18.dp),
                contentAlignment = Alignment.TopCenter,
            ) {
                // widthIn comes before fillMaxWidth, so the fill stops at 1600dp. On wider windows
                // the content stays centred with space on both sides.
                Box(
                    modifier = Modifier
                        .widthIn(max = 1600.dp)
                        .fillMaxHeight()
                        .fillMaxWidth(),
                    contentAlignment = Alignment.TopCenter,
                ) {
                    when (uiState.selectedRoute) {
                        // The diagnostics text is rebuilt on every recomposition. appVersion reads
                        // like "1.2.0 (12, stable)". listOfNotNull drops any property the JVM
                        // leaves unset, so the platform text might be "Windows 11 10.0 amd64", or
                        // shorter.
                        WindowsNavigationRoute.AI_RECORD -> WindowsAiRecordScreen(
                            state = uiState.aiRecordState,
                            captureWindows = uiState.captureWindows,
                            selectedCaptureWindowId = uiState.selectedCaptureWindowId,
                            recordingState = uiState.recordingState,
                            startMessage = uiState.startMessage,
                            startAttemptId = uiState.startAttemptId,
                            startErrorCode = uiState.startErrorCode,
                            startFailureDiagnostics = startFailureClipboardText(
                                uiState = uiState,
                                appVersion = "${WindowsBuildEnvironment.versionName} (${WindowsBuildEnvironment.versionCode}, ${WindowsBuildEnvironment.channel})",
                                platform = listOfNotNull(
                                    System.getProperty("os.name"),
                                    System.getProperty("os.version"),
                                    System.getProperty("os.arch"),
                                ).joinToString(" "),
                            ),
                            onUpdateState = onUpdateAiState,
                            onSearchSuggestions = onSearchSuggestions,
                            onBrowseCaptureWindows = onBrowseCaptureWindows,
                            onStartRecording = onStartRecording,
                            onStopRecording = onStopRecording,
                            onContactSupport = onContactService,
                        )

                        // The player count comes from the AI record state, not the profile state,
                        // so this screen sees the count chosen on the record page.
                        WindowsNavigationRoute.MEMBERSHIP -> WindowsMembershipScreen(
                            state = uiState.profileState,
                            paymentState = uiState.membershipPaymentState,
                            selectedPlayerCount = uiState.aiRecordState.selectedPlayerCount,
                            onSelectPlan = onSelectMembershipPlan,
                            onCreateOrder = onCreateMembershipPayment,
                            isSelectionDialogVisible = showMembershipPayment,
                            onDismissSelectionDialog = onDismissMembershipPayment,
                            onOpenAgreement = { openWebPage("https://www.vendor.example/agreements/payment-service-agreement.html") },
                        )

                        // Back uses the same close callback that goes with the help center entry
                        // on the profile screen.
                        WindowsNavigationRoute.HELP_CENTER -> WindowsHelpCenterScreen(
                            onBack = onCloseProfileHelpCenter,
                            onContactService = onContactService,
                        )

                        // Product principle is tested before About Us because it is opened from
                        // the About Us screen, so both flags can be set at once. If closing it
                        // leaves showAboutUs set, About Us shows again.
                        WindowsNavigationRoute.PROFILE -> if (showProductPrinciple) {
                            WindowsProductPrincipleScreen(onBack = onCloseProductPrinciple)
                        } else if (showAboutUs) {
                            // With no release known, the button reads "检查更新"; once a release is
                            // found it reads "立即更新". It is disabled while updateBusy is true.
                            WindowsAboutUsScreen(
                                versionName = WindowsBuildEnvironment.versionName,
                                versionCode = WindowsBuildEnvironment.versionCode,
                                updateStatus = updateStatus,
                                canCheckUpdate = !updateBusy,
                                updateAvailable = updateRelease != null,
                                updateActionLabel = if (updateRelease == null) "检查更新" else "立即更新",
                                onUpdateClick = onUpdateAction,
                                onBack = onCloseAboutUs,
                                onOpenUserAgreement = { openWebPage("https://www.vendor.example/agreements/user-agreement.html") },
                                onOpenPrivacyPolicy = { openWebPage("https://www.vendor.example/agreements/privacy-policy.html") },
                                onOpenPaymentAgreement = { openWebPage("https://www.vendor.example/agreements/payment-service-agreement.html") },
                                onOpenProductPrinciple = onOpenProductPrinciple,
                            )
                        } else WindowsProfileScreen(
                            state = uiState.profileState,
							promotionState = uiState.promotionState,
							versionName = WindowsBuildEnvironment.versionName,
							mobileDownloadUrl = mobileDownloadUrl,
                            onLogin = onLogin,
                            onLogout = onLogout,
                            onContactService = onContactService,
                            onCopyId = onCopyId,
							onPromotionClick = onPromotion,
							onOpenHelpCenter = onOpenProfileHelpCenter,
							onOpenAboutUs = onOpenAboutUs,
                        )
                    }
                }
            }
        }
    }
}
