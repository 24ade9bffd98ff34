/*
 * Drives WindowsDesktopUiController as the desktop shell does, over the real app services and a
 * BackendStandIn process. Each call takes a WindowsDesktopUiState and returns the next, and the
 * helpers below chain the begin and complete halves that the shell calls around its effects. Each
 * test instance starts its own backend and sets a fresh user.home and base URL before any
 * controller is built; stop restores both. A second controller made with newController reads the
 * same home, which is how the tests check what survives a restart.
 */
package com.velvitix.windows.app.ui.controller

import com.velvitix.windows.app.account.WindowsAccountFlowState
import com.velvitix.windows.app.bootstrap.WindowsAppBootstrap
import com.velvitix.windows.app.bootstrap.WindowsHostStatusRenderer
import com.velvitix.windows.app.membership.WindowsMembershipRefreshReason
import com.velvitix.windows.app.membership.WindowsMembershipState
import com.velvitix.windows.app.membership.WindowsMembershipTier
import com.velvitix.windows.app.payment.WindowsMembershipPaymentAdapter
import com.velvitix.windows.app.settings.WindowsBuildEnvironment
import com.velvitix.windows.app.ui.state.WindowsDesktopDialog
import com.velvitix.windows.app.ui.state.WindowsDesktopUiState
import com.velvitix.windows.app.ui.state.WindowsNavigationRoute
import com.velvitix.windows.app.ui.state.WindowsRecordingState
import com.velvitix.windows.app.ui.state.WindowsStartupSyncState
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.nio.file.Files
import java.util.Base64
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield

/** The controller driven with the desktop shell's calls, over the real app services and the backend stand-in. */
class WindowsDesktopUiControllerTest {
    /**
     * Started when the test instance is built; its base URL is read in init.
     */
    private val backend = BackendStandIn()
    private val previousHome = System.getProperty("user.home")

    init {
        // The desktop program holds the display open through its own window; without a client left
        // the X server resets and refuses connections for a moment.
        GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices
        // Both are read when the controller and its bootstrap are built, so they are set first.
        System.setProperty("user.home", Files.createTempDirectory("desktop-home").toString())
        System.setProperty(WindowsBuildEnvironment.BASE_URL_PROPERTY, backend.baseUrl)
    }

    /**
     * Each controller built here reads the current user.home and base URL, so one built later sees
     * what earlier ones saved.
     */
    private fun newController() = WindowsDesktopUiController(membershipPaymentPort = WindowsMembershipPaymentAdapter())

    /**
     * Declared after init, so it is built only once the properties are set.
     */
    private val controller = newController()

    @AfterTest
    fun stop() {
        System.setProperty("user.home", previousHome)
        System.clearProperty(WindowsBuildEnvironment.BASE_URL_PROPERTY)
        // Ends this test's backend process.
        backend.close()
    }

    /** The shell's first effect: the saved state, then the startup sync applied over it. */
    private suspend fun WindowsDesktopUiController.startUp(): WindowsDesktopUiState {
        val loaded = loadInitialState()
        // syncOnStartup works from the loaded state, and its result is applied over that same
        // state.
        return applyStartupSync(loaded, syncOnStartup(loaded))
    }

    private suspend fun WindowsDesktopUiController.sendCode(state: WindowsDesktopUiState, nowMs: Long): WindowsDesktopUiState {
        val sending = beginSendLoginCode(state, nowMs)
        // Both halves get the same nowMs, so the resend countdown starts at the send time; the
        // completed auth state is copied into the sending state.
        return sending.copy(authState = completeSendLoginCode(sending.authState, nowMs))
    }

    private suspend fun WindowsDesktopUiController.submit(state: WindowsDesktopUiState, code: String): WindowsDesktopUiState {
        val started = beginSubmitLogin(updateAuthCode(state, code))
        // The code is typed before the submit starts, and the login result is applied over the
        // started state.
        return applyAuthUpdate(started, completeSubmitLogin(started.authState))
    }

    private suspend fun WindowsDesktopUiController.logIn(state: WindowsDesktopUiState, phone: String): WindowsDesktopUiState {
        val form = updateAuthAgreement(updateAuthPhone(openLogin(state), phone), true)
        // Sends the code at the current time, then submits the code the backend logged for this
        // phone.
        return submit(sendCode(form, System.currentTimeMillis()), backend.smsCode(phone))
    }

    /**
     * Every start in these tests passes the same attempt id.
     */
    private suspend fun WindowsDesktopUiController.start(state: WindowsDesktopUiState) = startRecording(state, "attempt-1")

    @Test
    fun `startup sync, SMS login with its resend countdown, a restart and logout`() = runBlocking {
        var state = controller.startUp()
        // The startup sync completes against the backend while no one is logged in.
        assertEquals(WindowsStartupSyncState.SYNCED, state.syncState)
        assertFalse(state.profileState.isLoggedIn)
        // The stand-in publishes no encrypted config, so recording stays unavailable.
        assertFalse(state.configAvailable)

        val phone = "13800138000"
        // The phone is typed in a formatted form, but the code is later looked up under the plain
        // 11 digits, so the controller is expected to send it in that form.
        state = controller.updateAuthAgreement(controller.updateAuthPhone(controller.openLogin(state), "+86 138-0013-8000"), true)
        val sentAt = System.currentTimeMillis()
        state = controller.sendCode(state, sentAt)
        // A sent code starts a 60-second resend countdown.
        assertEquals(WindowsAccountFlowState.CODE_SENT to 60, state.authState.flow to state.authState.resendSeconds)
        state = controller.tickAuth(state, sentAt + 1_500)
        // 1.5 seconds after sending, 60 - 1.5 = 58.5 shows as 59, so the count rounds up.
        assertEquals(59, state.authState.resendSeconds)
        // A resend 2 seconds in is refused with an error message.
        assertEquals("请稍后再试", controller.beginSendLoginCode(state, sentAt + 2_000).authState.errorMessage)

        val code = backend.smsCode(phone)
        // Chooses a code that cannot be the real one.
        state = controller.submit(state, if (code == "0000") "1111" else "0000")
        assertEquals("验证码错误，请重新输入", state.authState.errorMessage)
        // A wrong code keeps the login dialog open with an error.
        assertEquals(WindowsDesktopDialog.LOGIN, state.dialog)
        state = controller.submit(state, code)
        assertNull(state.dialog)
        assertTrue(state.profileState.isLoggedIn)
        assertEquals(WindowsMembershipState.None, state.membershipState)
        // A new user has no membership, and the top bar shows that.
        assertEquals("无会员", state.topBarState.membershipLabel)
        // After a login the shell asks for a promotion code that a new user may still bind.
        assertTrue(controller.refreshPromotion(state, true).promotionState.showInputDialog)

        // What --host-status --refresh prints.
        val statusLines = WindowsHostStatusRenderer.lines(WindowsAppBootstrap().hostStatus(true).status)
        // The bootstrap, built on its own, reads the same home and sees the saved session.
        assertTrue(listOf("session: logged_in", "subscription: refreshed").all { it in statusLines }, statusLines.toString())

        val restarted = newController()
        state = restarted.startUp()
        assertTrue(state.profileState.isLoggedIn)
        // The restarted controller restores the login and membership from what the first
        // controller saved.
        assertEquals(WindowsMembershipState.None, state.membershipState)

        state = restarted.beginLogout(state)
        // beginLogout already shows the user logged out before logoutAccount is called.
        assertFalse(state.profileState.isLoggedIn)
        state = restarted.applyLogoutSnapshot(state, restarted.logoutAccount())
        assertFalse(state.profileState.isLoggedIn)
        // A controller built after the logout finds no saved session.
        assertFalse(newController().startUp().profileState.isLoggedIn)
    }

    @Test
    fun `plans and an unpaid QR order, then each membership gate and a start that passes it`() = runBlocking {
        val phone = "13900139000"
        var state = controller.logIn(controller.startUp(), phone)
        // A platform is chosen; with no membership the start stops at the NEED_VIP gate.
        state = controller.updateConfiguration(state) { it.addPlatform("欢乐斗地主") }
        state = controller.start(state)
        assertEquals(WindowsDesktopDialog.NEED_VIP, state.dialog)
        assertEquals("NEED_VIP", state.startErrorCode)

        // The gate's upgrade button: the membership page preselects a plan of the needed tier.
        state = controller.loadMembershipPlans(controller.openMembershipUpgrade(controller.dismissDialog(state), WindowsMembershipTier.VIP))
        assertEquals(WindowsNavigationRoute.MEMBERSHIP, state.selectedRoute)
        // SVIP plans come first, then VIP, each with the month plan before the quarter plan.
        assertEquals(listOf("svip_month", "svip_quarter", "vip_month", "vip_quarter"), state.membershipPaymentState.plans.map { it.planCode })
        // The upgrade for VIP preselects vip_month.
        assertEquals("vip_month", state.membershipPaymentState.selectedPlanCode)
        state = controller.createMembershipPayment(controller.selectMembershipPlan(state, "vip_month"))
        val order = state.membershipPaymentState
        assertEquals("NOTPAY", order.status)
        // Bytes 1 to 3 of a PNG file signature spell PNG, so the QR code is a PNG image.
        assertEquals("PNG", Base64.getDecoder().decode(order.qrCodeBase64).copyOfRange(1, 4).decodeToString())
        state = controller.refreshMembershipPayment(state)
        assertEquals(order.outTradeNo to "NOTPAY", state.membershipPaymentState.outTradeNo to state.membershipPaymentState.status)
        // An unpaid order is still polled.
        assertTrue(controller.shouldPollMembershipPayment(state.membershipPaymentState))
        state = controller.refreshMembership(state, WindowsMembershipRefreshReason.FOREGROUND)
        // The unpaid order grants nothing.
        assertEquals(WindowsMembershipState.None, state.membershipState)

        // Negative days leave an expired VIP.
        backend.grant(phone, "vip", -1)
        state = controller.start(controller.refreshMembership(state, WindowsMembershipRefreshReason.FOREGROUND))
        assertEquals("MEMBERSHIP_EXPIRED", state.startErrorCode)
        assertEquals(WindowsNavigationRoute.MEMBERSHIP, state.selectedRoute)
        // An expired membership sends the start to the membership page, with the expiry message as
        // its notice.
        assertEquals(WindowsRecordingStartResult.MEMBERSHIP_EXPIRED.message, state.membershipPaymentState.entryNotice)

        backend.grant(phone, "vip", 30)
        state = controller.refreshMembership(state, WindowsMembershipRefreshReason.FOREGROUND)
        assertEquals("VIP", state.profileState.membershipLabel)
        state = controller.start(controller.updateConfiguration(state) { it.selectPlayerCount(4) })
        // A current VIP with four players still needs SVIP.
        assertEquals(WindowsDesktopDialog.NEED_SVIP, state.dialog)

        backend.grant(phone, "svip", 30)
        // With SVIP granted and the membership refreshed, the start passes the entitlement gate.
        state = controller.start(controller.refreshMembership(controller.dismissDialog(state), WindowsMembershipRefreshReason.FOREGROUND))
        // Past the entitlement gate; the stand-in publishes no direction config.
        assertEquals("CONFIG_UNAVAILABLE" to null, state.startErrorCode to state.dialog)
        // With the config published and a window that has since closed, the recognition start runs and fails.
        state = controller.start(controller.selectCaptureWindow(state.copy(configAvailable = true), "hwnd:7FFFFFF0"))
        assertEquals(WindowsRecordingState.FAILED, state.recordingState)
        // The recognition start's error code reaches the UI state as a string.
        assertEquals("WINDOW_NOT_FOUND", state.startErrorCode)
    }

    @Test
    fun `a second login of the same user on another device shows the device mismatch`() = runBlocking {
        val phone = "13700137000"
        var state = controller.logIn(controller.startUp(), phone)
        // runBlocking runs this collector on the test's own thread, so anomalies are applied to
        // state only while the test is suspended.
        val collector = launch { controller.sessionAnomalies.collect { state = controller.handleSessionAnomaly(state, it) } }

        // The other device has its own data root, so its own device id.
        val home = System.getProperty("user.home")
        // The home is switched only while the second device's controller is built and logs in.
        System.setProperty("user.home", Files.createTempDirectory("other-device").toString())
        val other = newController()
        val otherState = other.logIn(other.startUp(), phone)
        System.setProperty("user.home", home)
        assertTrue(otherState.profileState.isLoggedIn)

        // The shell's foreground refresh applies its snapshot to the state as it is after the call.
        val snapshot = controller.refreshAccount(WindowsMembershipRefreshReason.FOREGROUND)
        state = controller.applyAccountSnapshot(state, snapshot)
        // Yields until the collector has applied the mismatch, giving up after 5 seconds.
        withTimeout(5_000) { while (state.dialog != WindowsDesktopDialog.DEVICE_MISMATCH) yield() }
        // Cancelled so that runBlocking, which waits for its children, can return.
        collector.cancel()
        assertFalse(state.profileState.isLoggedIn)
        // Confirming the mismatch opens the login dialog.
        assertEquals(WindowsDesktopDialog.LOGIN, controller.confirmDeviceMismatch(state).dialog)
        // The other device keeps its session.
        assertTrue(other.refreshMembership(otherState, WindowsMembershipRefreshReason.FOREGROUND).profileState.isLoggedIn)
    }

    @Test
    fun `the picker selects a capture window with its preview, and suggestions fill the platform`() = runBlocking {
        // A visible frame with a known title for the picker to find.
        val frame = Frame("Table").apply { setBounds(40, 40, 320, 240); isVisible = true }
        try {
            var state = controller.startUp()
            // The window browser lists every window with its preview once the frame is on screen.
            withTimeout(10_000) { while (state.captureWindows.none { it.title == "Table" }) state = controller.refreshCaptureWindows(state) }
            // Loads previews for the listed windows.
            state = controller.refreshCaptureWindowPreviews(state)
            val table = state.captureWindows.single { it.title == "Table" }
            assertNotNull(table.thumbnailPng)
            // Picking a window: the plain list carries no previews, so the selected one's is loaded again.
            state = controller.refreshCaptureWindows(controller.selectCaptureWindow(state, table.id))
            assertNull(state.captureWindows.single { it.id == table.id }.thumbnailPng)
            state = controller.refreshSelectedCaptureWindowPreview(state)
            assertNotNull(state.captureWindows.single { it.id == table.id }.thumbnailPng)
            // The selection is saved and restored by a new controller.
            assertEquals(table.id, newController().startUp().selectedCaptureWindowId)
        } finally {
            frame.dispose()
        }

        // Takes the first suggestion the search returns.
        val suggestion = controller.fuzzySearchSuggestions("斗地主", "").first()
        val state = controller.updateConfiguration(controller.loadInitialState()) { it.addPlatform(suggestion) }
        assertEquals(suggestion, state.aiRecordState.selectedGamePlatform)
        // The chosen platform is saved as well.
        assertEquals(suggestion, newController().loadInitialState().aiRecordState.selectedGamePlatform)

        // Deleting the remembered custom mode while a built-in mode is in use keeps that mode.
        val custom = controller.updateConfiguration(state) { it.addCustomMode("好友局").selectPlayMode("跑得快") }
        val removed = controller.updateConfiguration(custom) { it.removeCustomMode("好友局") }.aiRecordState
        // Expected: the chosen mode, its sub mode, and no custom modes left.
        assertEquals(listOf("跑得快", "经典16张"), listOf(removed.selectedPlayMode, removed.selectedSubMode) + removed.customModes)
    }
}
