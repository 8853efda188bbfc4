/*
 * Drives ConnectionActivity under Robolectric against StubBackend, covering connect and
 * disconnect, refused logins, IP switching, failover from a refusing or silent line, and
 * reconnection after a dropped line. Each test first calls open, which builds the screen with
 * loginAs extras and waits out its preload. wait then ticks waitUntil while VpnHost takes the
 * started service intents and the VPN consent request is answered. Sessions, plans and node
 * behaviour are set and read on StubBackend, and any test that changes them restores them in a
 * finally block. The chosen node is read back from the sk5_node_id preference.
 */
package net.ip12345.whalevpn.activity

import android.app.Activity
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.preference.PreferenceManager
import java.time.Duration
import net.ip12345.whalevpn.R
import net.ip12345.whalevpn.Sk5HomeData
import net.ip12345.whalevpn.VpnHost
import net.ip12345.whalevpn.loginAs
import net.ip12345.whalevpn.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import stubs.backend.StubBackend

@RunWith(RobolectricTestRunner::class)
class ConnectionVpnTest {
    /**
     * Takes the service intents the screen starts; host.service stays null until a service has
     * been started, and its get() gives that service instance.
     */
    private val host = VpnHost()
    private lateinit var screen: ConnectionActivity
    /**
     * Both getters read afresh on each access because open reassigns screen; nodeId is 0 when no
     * node has been stored.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(screen)
    private val nodeId get() = prefs.getInt("sk5_node_id", 0)

    @Before
    fun backend() = StubBackend.start()

    private fun text(id: Int) = screen.findViewById<TextView>(id).text.toString()

    /**
     * Runs the app with the host answering: service intents delivered, the VPN permission granted
     * (and, as on a phone, not asked for again).
     */
    private fun wait(serve: Boolean = true, done: () -> Boolean) = waitUntil(tick = {
        if (serve) {
            // Each tick hands the started services to the host, then answers any activity the
            // screen started, which is the consent request, with RESULT_OK.
            host.deliver()
            shadowOf(screen).nextStartedActivity?.let {
                // Once the prepare result is null, VpnService.prepare reports that consent is
                // already held, so the request is not started again on the next connect.
                ShadowVpnService.setPrepareResult(null)
                shadowOf(screen).receiveResult(it, Activity.RESULT_OK, null)
            }
        }
    }, done = done)

    /** Opens the screen and lets its preload and plan refresh finish (the refresh resets the screen). */
    private fun open(user: String, password: String, hasPlan: Boolean = true) {
        // Reset so that the toast awaited below comes from this opening, not from an earlier step
        // of the same test.
        ShadowToast.reset()
        screen = Robolectric.buildActivity(ConnectionActivity::class.java, loginAs(user, password)).setup().get()
        // The activity stores this token, and the wait needs it because the line list is looked up
        // by token.
        val token = screen.getSharedPreferences("login_prefs", 0).getString("login_token", "")!!
        // Without a plan no plan toast is expected, so only the line list is awaited.
        wait { Sk5HomeData.lines.latest(token) != null && (!hasPlan || ShadowToast.getTextOfLatestToast() == "套餐信息已更新") }
        // The clock then runs a further 300 ms with a plan, or 1000 ms without one, so the refresh
        // that resets the screen lands before any tap.
        val loaded = System.currentTimeMillis()
        wait { System.currentTimeMillis() - loaded > if (hasPlan) 300 else 1000 }
    }

    private fun tapConnect() = screen.findViewById<TextView>(R.id.btnConnect).performClick()

    private fun connect() {
        tapConnect()
        wait { screen.isConnected }
    }

    @Test
    fun connectShowsExitIpThenDisconnectClosesSession() {
        open("demo", "demo1234")
        connect()
        wait { text(R.id.tvIpInfo).contains("参考地址") }
        assertEquals("已连接", text(R.id.tvConnectionStatus))
        // The text must hold a dotted four-part IP, two spaces, then the address label followed by
        // at least one character.
        assertTrue(text(R.id.tvIpInfo), text(R.id.tvIpInfo).matches(Regex("IP:\\d+\\.\\d+\\.\\d+\\.\\d+  参考地址：.+")))
        // StubBackend counts one open session per live connection of the account.
        assertEquals(1, StubBackend.openSessions("demo"))

        screen.findViewById<TextView>(R.id.btnDisconnect).performClick()
        wait { StubBackend.openSessions("demo") == 0 }
        assertEquals("未连接", text(R.id.tvConnectionStatus))
        // Disconnecting must also stop the VPN service from inside and clear ROOT_STATE; the read
        // defaults to true, so a missing key fails the check.
        assertTrue(shadowOf(host.service!!.get()).isStoppedBySelf)
        assertFalse(prefs.getBoolean("ROOT_STATE", true))
    }

    @Test
    fun refusedCredentialsShowTheirMessage() {
        // This account has no plan, so open skips the plan toast, and the refusal shows in the IP
        // info text.
        open("noplan", "noplan123", hasPlan = false)
        tapConnect()
        wait { !screen.isConnecting }
        assertEquals("连接失败：请先购买套餐", text(R.id.tvIpInfo))

        // This refusal comes as a dialog rather than in the IP text.
        open("unverified", "unverified1")
        tapConnect()
        wait { !screen.isConnecting }
        assertEquals(
            "政策原因需实名才可使用，您还未实名，请先完成实名认证。",
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        )

        // With the plan's last argument at 0 the connect is refused with the busy message; the
        // finally puts back 1 so later tests keep a usable demo plan.
        StubBackend.setPlan("demo", "2099-12-31 23:59:59", 0)
        try {
            open("demo", "demo1234")
            tapConnect()
            wait { !screen.isConnecting }
            assertEquals("您有设备占线中，请等待90秒后再试。", text(R.id.tvIpInfo))
        } finally {
            StubBackend.setPlan("demo", "2099-12-31 23:59:59", 1)
        }
        // None of the three refusals may have started the VPN service.
        assertFalse(host.service != null)
    }

    @Test
    fun switchIpMovesToAnotherNodeOfTheSameScope() {
        open("demo", "demo1234")
        connect()
        val first = nodeId
        // Tapping connect while connected switches the IP, and the wait ends only once the stored
        // node id has changed.
        tapConnect()
        wait { screen.isConnected && nodeId != first }
        // stubs/data/nodes.json: 1-7 dynamic, 8-10 static
        assertEquals(first >= 8, nodeId >= 8)
        // The old session must have been closed, so exactly one is still open.
        assertEquals(1, StubBackend.openSessions("demo"))
    }

    @Test
    fun refusingLineFailsOverToTheNextNode() {
        open("demo", "demo1234")
        tapConnect()
        // With serve = false the host does nothing, so the line is chosen but not started; the
        // wait ends once the consent request or the service start is pending.
        wait(serve = false) {
            shadowOf(screen).peekNextStartedActivity() != null || shadowOf(screen.application).peekNextStartedService() != null
        }
        val refusing = nodeId
        // Making the chosen node refuse before the host serves it forces the failover; the finally
        // clears the flag for later tests.
        StubBackend.setNodeRefusing(refusing, true)
        try {
            wait { screen.isConnected }
            assertNotEquals(refusing, nodeId)
        } finally {
            StubBackend.setNodeRefusing(refusing, false)
        }
    }

    @Test
    fun silentLineFailsOverAfterTenSeconds() {
        // Consent is granted up front, so the tap goes straight to starting the service with no
        // consent activity to answer.
        ShadowVpnService.setPrepareResult(null)
        open("demo", "demo1234")
        tapConnect()
        wait(serve = false) { shadowOf(screen.application).peekNextStartedService() != null }
        val silent = nodeId
        // The host never starts the service for this line.
        shadowOf(screen.application).clearStartedServices()
        // Moving the main looper clock ten seconds lets the screen's timeout for the silent line
        // fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        wait { screen.isConnected }
        assertNotEquals(silent, nodeId)
    }

    @Test
    fun lostLineEndsWhenReconnectionIsOffAndReconnectsWhenOn() {
        open("demo", "demo1234")
        connect()
        // Cutting the node's connections with reconnection off must leave the screen disconnected
        // with the service stopped by itself.
        StubBackend.dropConnections(nodeId)
        wait { !screen.isConnected }
        assertEquals("线路已断开", text(R.id.tvIpInfo))
        assertTrue(shadowOf(host.service!!.get()).isStoppedBySelf)

        screen.findViewById<SwitchCompat>(R.id.switchReconnect).isChecked = true
        // The field gets focus before the edit and loses it afterwards, as when a user leaves it;
        // 3 is then expected in RECONNECTION_LIFE.
        screen.findViewById<EditText>(R.id.etReconnectSeconds).apply {
            requestFocus()
            setText("3")
            clearFocus()
        }
        connect()
        StubBackend.dropConnections(nodeId)
        // The drop is awaited first, then the automatic reconnect.
        wait { !screen.isConnected }
        wait { screen.isConnected }
        assertEquals(3, prefs.getInt("RECONNECTION_LIFE", 0))
    }
}
