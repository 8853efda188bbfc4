/*
 * Drives ConnectionActivity end to end against StubBackend: opening after login, the area picker,
 * a type change across a recreate, customer service, reconnection settings, going back with and
 * without a connection, renewal, and nationwide node rotation. open logs in as demo and waits
 * until the area, the plan toast, the account and the Sk5HomeData line list are all in place.
 * serve runs the looper while VpnHost hands service intents to one Sk5VpnService and the VPN
 * permission request is answered. picker opens AreaActivity on the intent the screen started,
 * shown renders its list as text, and tapRow clicks a packed group or child position.
 */
package net.ip12345.whalevpn.activity

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.ExpandableListView.getPackedPositionForChild
import android.widget.ExpandableListView.getPackedPositionForGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.preference.PreferenceManager
import net.ip12345.whalevpn.AppConfig
import net.ip12345.whalevpn.R
import net.ip12345.whalevpn.Sk5HomeData
import net.ip12345.whalevpn.VpnHost
import net.ip12345.whalevpn.loginAs
import net.ip12345.whalevpn.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import stubs.backend.StubBackend

@RunWith(RobolectricTestRunner::class)
class ConnectionScreenTest {
    /**
     * One host per test, so all later service intents in a test reach the same service instance.
     */
    private val host = VpnHost()
    private lateinit var intent: Intent
    private lateinit var controller: ActivityController<ConnectionActivity>
    /**
     * A getter, so once the controller is replaced, every helper below acts on the new activity.
     */
    private val screen get() = controller.get()
    private val login get() = screen.getSharedPreferences("login_prefs", 0)
    private val vpn get() = PreferenceManager.getDefaultSharedPreferences(screen)
    /**
     * The node id stored in the default preferences, or 0 when there is none.
     */
    private val nodeId get() = vpn.getInt("sk5_node_id", 0)

    @Before
    fun backend() = StubBackend.start()

    private fun text(id: Int) = screen.findViewById<TextView>(id).text.toString()
    private fun tap(id: Int) = screen.findViewById<View>(id).performClick()

    /** Opens the screen as demo and waits for the node list, the plan and the account lookup. */
    private fun open() {
        intent = loginAs("demo", "demo1234")
        controller = Robolectric.buildActivity(ConnectionActivity::class.java, intent).setup()
        // The token is the key for the Sk5HomeData lookup in the wait below.
        val token = login.getString("login_token", "")!!
        waitUntil {
            text(R.id.tvSelectedArea) == "全国随机" && ShadowToast.showedToast("套餐信息已更新") &&
                login.getString("current_user", "") == "sd10001" && Sk5HomeData.lines.latest(token) != null
        }
        // the loaded list still passes through the main thread once more
        val end = System.currentTimeMillis() + 200
        waitUntil { System.currentTimeMillis() > end }
    }

    /** Runs the app with service intents delivered and the VPN permission granted. */
    private fun serve(done: () -> Boolean) = waitUntil(tick = {
        host.deliver()
        shadowOf(screen).nextStartedActivity?.let {
            // With a null prepare result, VpnService.prepare reports that no consent is needed
            // from then on.
            ShadowVpnService.setPrepareResult(null)
            shadowOf(screen).receiveResult(it, Activity.RESULT_OK, null)
        }
    }, done = done)

    private fun picker(started: Intent, dynamic: Boolean): Pair<AreaActivity, ExpandableListView> {
        val area = Robolectric.buildActivity(AreaActivity::class.java, started).setup().get()
        val list = area.findViewById<ExpandableListView>(R.id.expandableListView)
        // The adapter appears once nodes load; for the dynamic tab the old adapter is kept so the
        // switch can be detected by identity.
        waitUntil { list.expandableListAdapter != null }
        if (dynamic) {
            val first = list.expandableListAdapter
            area.findViewById<View>(R.id.tabDynamic).performClick()
            waitUntil { list.expandableListAdapter !== first }
        }
        return area to list
    }

    /** What an area list shows: "group: child ping, child ..." for each group. */
    private fun shown(list: ExpandableListView): String {
        // Gives empty text until an adapter exists, so a wait on its content keeps looping.
        val adapter = list.expandableListAdapter ?: return ""
        return (0 until adapter.groupCount).joinToString(" | ") { g ->
            adapter.getGroupView(g, false, null, list).findViewById<TextView>(R.id.tvProvinceName).text.toString() + ": " +
                (0 until adapter.getChildrenCount(g)).joinToString(", ") { c ->
                    val row = adapter.getChildView(g, c, false, null, list)
                    val ping = row.findViewById<TextView>(R.id.tvPing)
                    row.findViewById<TextView>(R.id.tvAreaName).text.toString() +
                        if (ping.visibility == View.VISIBLE) " ${ping.text}" else ""
                }
        }
    }

    /**
     * The packed position is turned into a flat row, so the click hits the same row however the
     * groups are expanded.
     */
    private fun tapRow(list: ExpandableListView, packed: Long) = list.performItemClick(null, list.getFlatListPosition(packed), 0)

    @Test
    fun opensWithNationwideRandomAndTheRefreshedPlanAndAccount() {
        // The plan is changed before login, so the refresh on open must bring 2098 and 3 devices;
        // finally restores it.
        StubBackend.setPlan("demo", "2098-01-02 03:04:05", 3)
        try {
            open()
            assertEquals("2098-01-02 03:04:05", login.getString("current_expire_at", ""))
            assertEquals(3, login.getInt("current_device_count", 0))
            // the first account of demo is static
            assertEquals("Kx82mPq1", login.getString("current_pass", ""))
            assertEquals("1", login.getString("type", ""))
            assertEquals("全国随机", text(R.id.tvSelectedArea))
        } finally {
            StubBackend.setPlan("demo", "2099-12-31 23:59:59", 1)
        }
    }

    @Test
    fun areaRowOpensThePickerWhoseTabsListTheNodesAndThePickShows() {
        open()
        tap(R.id.layoutSelectArea)
        val started = shadowOf(screen).nextStartedActivity
        assertEquals(AreaActivity::class.java.name, started.component?.className)
        // The picker opens with type 1, the static type of demo's first account.
        assertEquals("1", started.getStringExtra(AreaActivity.EXTRA_TYPE))
        val (area, list) = picker(started, dynamic = false)
        assertEquals("全国随机: 全国随机 | 广东: 深圳静态0A 27ms | 江苏: 苏州静态0A 28ms | 浙江: 宁波静态0A 29ms", shown(list))

        area.findViewById<View>(R.id.tabDynamic).performClick()
        waitUntil { shown(list).contains("杭州") }
        assertEquals("全国随机: 全国随机 | 广东: 广州 20ms, 深圳 22ms, 东莞 23ms | 浙江: 杭州 24ms | 江苏: 南京 26ms", shown(list))
        // Group 1 (广东) has three cities, so tapping it only expands it; group 2 (浙江) has only 杭州,
        // and tapping it picks 杭州 and finishes.
        tapRow(list, getPackedPositionForGroup(1))
        assertTrue(list.isGroupExpanded(1))
        assertFalse(area.isFinishing)
        tapRow(list, getPackedPositionForGroup(2))
        assertTrue(area.isFinishing)

        // The pick goes back as the activity result, and the dynamic type is stored as 3.
        shadowOf(screen).receiveResult(started, Activity.RESULT_OK, shadowOf(area).resultIntent)
        assertEquals("杭州", text(R.id.tvSelectedArea))
        assertEquals("3", login.getString("type", ""))
    }

    @Test
    fun aTypeChangeAfterAPickedAreaSelectsTheFirstAreaOfTheNewType() {
        open()
        tap(R.id.layoutSelectArea)
        val request = shadowOf(screen).nextStartedActivityForResult
        val (area, list) = picker(request.intent, dynamic = true)
        tapRow(list, getPackedPositionForGroup(1))
        // On the dynamic tab, child 0 of group 1 is 广州.
        tapRow(list, getPackedPositionForChild(1, 0))
        assertTrue(area.isFinishing)

        // The screen is made again (turned) while the picker is open: the new one gets the pick,
        // then its account lookup turns the type back to the first account's static one.
        val state = Bundle()
        // The state is saved before destroy, as the system does when the screen is turned.
        controller.pause().stop().saveInstanceState(state).destroy()
        controller = Robolectric.buildActivity(ConnectionActivity::class.java, intent).create(state).start()
        // The result arrives after create and start but before resume, and the new screen is
        // expected to show 广州 straight away.
        shadowOf(screen).callOnActivityResult(request.requestCode, Activity.RESULT_OK, shadowOf(area).resultIntent)
        assertEquals("广州", text(R.id.tvSelectedArea))
        controller.postCreate(state).resume().visible()
        // After resume, the account lookup is expected to replace the pick with the first static
        // area.
        waitUntil { text(R.id.tvSelectedArea) == "深圳静态0A" }
        assertEquals("1", login.getString("type", ""))
    }

    @Test
    fun customerServiceOpensItsPage() {
        open()
        tap(R.id.btnCustomerService)
        val started = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(AppConfig.CUSTOMER_SERVICE_URL, started.dataString)
    }

    @Test
    fun reconnectionSettingsAreStoredClampedWhenTheFieldLosesFocus() {
        open()
        val switch = screen.findViewById<SwitchCompat>(R.id.switchReconnect)
        switch.performClick()
        assertTrue(vpn.getBoolean("RECONNECTION_ENABLED", false))
        switch.performClick()
        assertFalse(vpn.getBoolean("RECONNECTION_ENABLED", true))

        // The stored value must not change while the field has focus; once focus leaves, the field
        // must show the stored, clamped number.
        fun enter(id: Int, key: String, input: String): Int {
            val field = screen.findViewById<EditText>(id)
            val before = vpn.getInt(key, -1)
            field.requestFocus()
            field.setText(input)
            assertEquals(before, vpn.getInt(key, -1))
            field.clearFocus()
            assertEquals(vpn.getInt(key, -1).toString(), field.text.toString())
            return vpn.getInt(key, -1)
        }
        // The defaults shown before any edit are 3 and 10.
        assertEquals("3", text(R.id.etReconnectCount))
        assertEquals("10", text(R.id.etReconnectSeconds))
        // Count: 25 becomes 10, 0 becomes 1, empty falls back to 3, and 7 stays; interval: 99
        // becomes 60, 2 becomes 3, empty becomes 10, and 30 stays.
        assertEquals(listOf(10, 1, 3, 7), listOf("25", "0", "", "7").map { enter(R.id.etReconnectCount, "RECONNECTION_COUNT", it) })
        assertEquals(listOf(60, 3, 10, 30), listOf("99", "2", "", "30").map { enter(R.id.etReconnectSeconds, "RECONNECTION_INTERVAL", it) })
    }

    @Test
    fun backFinishesAtOnceAndWhileConnectedAfterAConfirmation() {
        open()
        // Not connected, so back is expected to finish the screen without a dialog.
        tap(R.id.btnLogout)
        assertTrue(screen.isFinishing)

        // open runs again with a fresh login and a new controller; the finishing screen is left
        // behind.
        open()
        tap(R.id.btnConnect)
        serve { screen.isConnected }
        tap(R.id.btnLogout)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("返回会断开连接，确定吗？", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertFalse(screen.isFinishing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming must also end the backend session, shown by demo having no open sessions.
        serve { screen.isFinishing && StubBackend.openSessions("demo") == 0 }
    }

    @Test
    fun renewalOpensTheBuyPageAndAPurchaseRefreshesTheAccount() {
        open()
        tap(R.id.layoutRenewal)
        val started = shadowOf(screen).nextStartedActivity
        assertEquals(Sk5RenewActivity::class.java.name, started.component?.className)
        assertEquals(login.getString("login_token", null), started.getStringExtra("token"))
        assertEquals("buy", started.getStringExtra("mode"))

        // Clearing the cached account lets the wait show that the purchase result caused a new
        // lookup.
        login.edit().putString("current_user", "").putString("current_pass", "").apply()
        shadowOf(screen).receiveResult(started, Activity.RESULT_OK, Intent().putExtra("purchase_success", true))
        waitUntil { login.getString("current_user", "") == "sd10001" }
        assertEquals("Kx82mPq1", login.getString("current_pass", ""))
    }

    @Test
    fun switchingNationwidePicksEveryNodeOnceAndNeverOneOfTheLastFive() {
        open()
        tap(R.id.layoutSelectArea)
        val started = shadowOf(screen).nextStartedActivity
        val (area, list) = picker(started, dynamic = true)
        // Group 0 is the nationwide random entry.
        tapRow(list, getPackedPositionForGroup(0))
        shadowOf(screen).receiveResult(started, Activity.RESULT_OK, shadowOf(area).resultIntent)
        assertEquals("全国随机", text(R.id.tvSelectedArea))

        tap(R.id.btnConnect)
        serve { screen.isConnected }
        // Eight connects follow the first, and each waits for a node different from the one before
        // it.
        val used = mutableListOf(nodeId)
        repeat(8) {
            tap(R.id.btnConnect)
            serve { screen.isConnected && nodeId != used.last() }
            used += nodeId
        }
        // nodes 1-7 are the dynamic ones
        assertEquals("$used", (1..7).toList(), used.take(7).sorted())
        // No id may appear among the up to five picks before it; for i = 7 the window is indices 2
        // to 6.
        used.forEachIndexed { i, id -> assertFalse("$used", id in used.subList(maxOf(0, i - 5), i)) }

        tap(R.id.btnDisconnect)
        // Disconnecting must close demo's backend session before the test ends.
        serve { StubBackend.openSessions("demo") == 0 }
    }
}
