/*
 * Drives WindowsLegacyDesktopWindow end to end on the Swing event thread, against a real
 * WindowsDesktopUiController whose base URL property points at BackendStandIn. Each test builds
 * windows with newWindow and brings them up with startUp, which waits for the background load and
 * requires SYNCED. The tests then act through the same controller calls and window methods that
 * the dialogs use. The temporary user.home is shared state: the login test writes account and
 * settings in one window and reads them back in a second. Teardown closes every window, restores
 * both system properties and closes the backend.
 */
package com.velvitix.windows.app.ui.legacy

import com.velvitix.windows.app.account.WindowsAccountFlowState
import com.velvitix.windows.app.analytics.createWindowsSlsAnalytics
import com.velvitix.windows.app.membership.WindowsMembershipState
import com.velvitix.windows.app.payment.WindowsMembershipPaymentAdapter
import com.velvitix.windows.app.settings.WindowsBuildEnvironment
import com.velvitix.windows.app.ui.controller.BackendStandIn
import com.velvitix.windows.app.ui.controller.WindowsDesktopUiController
import com.velvitix.windows.app.ui.state.WindowsCaptureWindowUiState
import com.velvitix.windows.app.ui.state.WindowsDesktopDialog
import com.velvitix.windows.app.ui.state.WindowsStartupSyncState
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JTextArea
import javax.swing.SwingUtilities
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** The Swing fallback window over the real controller and the backend stand-in, built on the EDT as the app builds it. */
class WindowsLegacyDesktopWindowTest {
    private val backend = BackendStandIn()
    /**
     * This is captured before the init block replaces it, because property initializers run in
     * declaration order, so stop can restore the JVM-wide value.
     */
    private val previousHome = System.getProperty("user.home")
    /**
     * Every window built by newWindow is kept here, so stop can close it even when a test fails
     * midway.
     */
    private val windows = mutableListOf<WindowsLegacyDesktopWindow>()

    /**
     * Both properties are set before any window or controller exists, so files resolved from
     * user.home go to a fresh temporary directory and backend calls go to BackendStandIn.
     */
    init {
        System.setProperty("user.home", Files.createTempDirectory("legacy-home").toString())
        System.setProperty(WindowsBuildEnvironment.BASE_URL_PROPERTY, backend.baseUrl)
    }

    @AfterTest
    fun stop() {
        onEdt { windows.forEach { it.close() } }
        System.setProperty("user.home", previousHome)
        System.clearProperty(WindowsBuildEnvironment.BASE_URL_PROPERTY)
        backend.close()
    }

    /**
     * Runs the block on the EDT and blocks until it finishes. runCatching carries an exception or
     * a failed assertion back to the test thread, and the block always assigns result, so the
     * non-null assertion holds.
     */
    private fun <T> onEdt(block: () -> T): T {
        var result: Result<T>? = null
        SwingUtilities.invokeAndWait { result = runCatching(block) }
        return result!!.getOrThrow()
    }

    private fun newWindow() = onEdt {
        val analytics = createWindowsSlsAnalytics()
        val controller = WindowsDesktopUiController(
            membershipPaymentPort = WindowsMembershipPaymentAdapter(analytics = analytics),
            luaBusinessEventSink = { name, params -> analytics.track(name, params) },
        )
        WindowsLegacyDesktopWindow(controller, analytics, CountDownLatch(1)).also { windows += it }
    }

    /** Shows the window as the app does; its startup sequence loads the saved state in the background. */
    private fun WindowsLegacyDesktopWindow.startUp() {
        // show's callback counts ready down. The helper then polls busy every 20 ms for up to 20 s
        // while the saved state loads in the background.
        val ready = CountDownLatch(1)
        onEdt { show { ready.countDown() } }
        assertTrue(ready.await(10, TimeUnit.SECONDS))
        val deadline = System.currentTimeMillis() + 20_000
        while (busy.get() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        // This empty EDT round trip lets any update already queued on the event thread run before
        // state is read.
        onEdt {}
        assertEquals(WindowsStartupSyncState.SYNCED, state.syncState)
    }

    /** The login dialog's send, with the dialog shown as the window shows it. */
    private fun WindowsLegacyDesktopWindow.sendCode(phone: String): JDialog {
        // The window's send and submit take the dialog they act on, so this gives them a visible
        // one owned by the frame, whose showing state the first test checks.
        val dialog = onEdt { JDialog(frame).apply { isVisible = true } }
        val now = System.currentTimeMillis()
        onEdt {
            // These are the same controller steps the login dialog takes: open login, set the
            // phone, accept the agreement, then begin the send. The same now value is passed to
            // beginSendLoginCode and to sendLoginCode.
            state = controller.updateAuthAgreement(controller.updateAuthPhone(controller.openLogin(state), phone), true)
            state = controller.beginSendLoginCode(state, now)
        }
        // The suspend call runs to completion on the test thread with a no-op trailing lambda.
        runBlocking { sendLoginCode(state.authState, now, dialog) {} }
        onEdt {}
        return dialog
    }

    private fun WindowsLegacyDesktopWindow.submit(dialog: JDialog, code: String) {
        onEdt { state = controller.beginSubmitLogin(controller.updateAuthCode(state, code)) }
        runBlocking { submitLogin(state.authState, dialog) {} }
        onEdt {}
    }

    /**
     * Sends a code, then submits the code BackendStandIn reports for that phone.
     */
    private fun WindowsLegacyDesktopWindow.logIn(phone: String) = submit(sendCode(phone), backend.smsCode(phone))

    @Test
    fun `startup loads nothing, the login dialog signs in, and the next start restores the account and settings`() {
        val first = newWindow()
        first.startUp()
        assertFalse(first.state.profileState.isLoggedIn)

        val phone = "13800138000"
        val dialog = first.sendCode(phone)
        assertEquals(WindowsAccountFlowState.CODE_SENT, first.state.authState.flow)
        val code = backend.smsCode(phone)
        // The submitted code always differs from the real one: 1111 when the real code is 0000,
        // otherwise 0000.
        first.submit(dialog, if (code == "0000") "1111" else "0000")
        assertEquals("验证码错误，请重新输入", first.state.authState.errorMessage)
        assertTrue(dialog.isShowing)
        first.submit(dialog, code)
        assertTrue(first.state.profileState.isLoggedIn)
        // After a successful login the dialog is disposed, not merely hidden.
        assertFalse(dialog.isDisplayable)
        onEdt { first.updateConfiguration { it.addPlatform("欢乐斗地主").selectPlayerCount(3) } }

        // The second window starts under the same user.home, so it must restore both the login and
        // the platform and player count chosen above.
        val second = newWindow()
        second.startUp()
        assertTrue(second.state.profileState.isLoggedIn)
        assertEquals("欢乐斗地主" to 3, second.state.aiRecordState.selectedGamePlatform to second.state.aiRecordState.selectedPlayerCount)
    }

    @Test
    fun `the membership dialog loads plans, orders, and stops polling once the payment succeeded`() = runBlocking {
        val window = newWindow()
        window.startUp()
        val controller = window.controller
        // A plan is chosen before login, so the payment action routes to the LOGIN dialog instead
        // of placing an order.
        onEdt { window.state = controller.selectMembershipPlan(controller.openMembership(window.state), "vip_month") }
        assertEquals(WindowsDesktopDialog.LOGIN, MembershipPaymentAction(controller)(window.state).dialog)

        val phone = "13900139000"
        window.logIn(phone)
        var state = MembershipPlansLoader(controller)(window.state)
        assertEquals(4, state.membershipPaymentState.plans.size)
        // The outTradeNo from this order is later passed to backend.pay to mark it paid.
        state = MembershipPaymentAction(controller)(controller.selectMembershipPlan(state, "vip_month"))
        val order = assertNotNull(state.membershipPaymentState.outTradeNo)
        val combo = JComboBox<PlanChoice>()
        val qr = JLabel()
        onEdt {
            window.state = state
            // Rendering runs on the EDT. The fields these assertions skip get throwaway
            // components.
            window.renderMembership(combo, JTextArea(), JLabel(), qr, JButton(), JDialog())
        }
        assertEquals(4 to "vip_month", combo.itemCount to (combo.selectedItem as PlanChoice).plan.planCode)
        assertNotNull(qr.icon)

        // Each poll refreshes the given state. Before payment, polling goes on and membership is
        // None; after backend.pay, polling stops, membership is Active and the profile label reads
        // VIP.
        val poll = MembershipRefresher(window)
        state = poll(state)
        assertTrue(controller.shouldPollMembershipPayment(state.membershipPaymentState))
        assertEquals(WindowsMembershipState.None, state.membershipState)
        backend.pay(order)
        state = poll(state)
        assertFalse(controller.shouldPollMembershipPayment(state.membershipPaymentState))
        assertIs<WindowsMembershipState.Active>(state.membershipState)
        assertEquals("VIP", state.profileState.membershipLabel)
    }

    @Test
    fun `the capture-window filter matches title, name or process, ignoring case and blank queries`() {
        val windows = listOf(
            WindowsCaptureWindowUiState("hwnd:1", "Table 1", "Poker Table", "game.exe"),
            WindowsCaptureWindowUiState("hwnd:2", "Notes", "Notes - Editor", null),
        )
        // The query is trimmed and case is ignored, so a blank query returns the list unchanged
        // and " GAME " matches game.exe. "table" hits two fields of hwnd:1 yet returns it once,
        // and "null" shows that a missing process field is not matched as that text.
        assertEquals(windows, filterLegacyCaptureWindows(windows, "  "))
        assertEquals(listOf("hwnd:1"), filterLegacyCaptureWindows(windows, " GAME ").map { it.id })
        assertEquals(listOf("hwnd:2"), filterLegacyCaptureWindows(windows, "editor").map { it.id })
        assertEquals(listOf("hwnd:1"), filterLegacyCaptureWindows(windows, "table").map { it.id })
        assertEquals(emptyList(), filterLegacyCaptureWindows(windows, "null"))
    }
}
