/*
 * Checks that the account info screen first shows the values saved at login, then replaces them
 * with the backend's values and counts the remaining time down. The test logs in against
 * StubBackend and waits for ConnectionActivity to store the current user. It then changes the demo
 * plan on the backend and opens AccountInfoActivity from the account row. secondsLeft turns the
 * remaining-time text into seconds so two readings can be compared, and the finally block puts the
 * demo plan back.
 */
package net.ip12345.whalevpn.activity

import android.view.View
import android.widget.TextView
import net.ip12345.whalevpn.R
import net.ip12345.whalevpn.loginAs
import net.ip12345.whalevpn.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.backend.StubBackend

@RunWith(RobolectricTestRunner::class)
class AccountInfoActivityTest {
    @Before
    fun backend() = StubBackend.start()

    private fun AccountInfoActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun AccountInfoActivity.secondsLeft(): Long {
        // The text must be exactly days, a space, then hh:mm:ss after the label; otherwise
        // matchEntire returns null and !! fails the test.
        val (d, h, m, s) = Regex("剩余时间：(\\d+)天 (\\d\\d):(\\d\\d):(\\d\\d)").matchEntire(text(R.id.tvRemainTime))!!
            .destructured.toList().map { it.toLong() }
        // For example, 1 day 02:03:04 gives ((1*24+2)*60+3)*60+4 = 93784 seconds.
        return ((d * 24 + h) * 60 + m) * 60 + s
    }

    @Test
    fun showsTheCachedValuesThenRefreshesThemAndCountsDown() {
        val screen = Robolectric.buildActivity(ConnectionActivity::class.java, loginAs("demo", "demo1234")).setup().get()
        val login = screen.getSharedPreferences("login_prefs", 0)
        // the plan and the account were looked up when the screen opened
        waitUntil { login.getString("current_user", "") == "sd10001" && ShadowToast.showedToast("套餐信息已更新") }
        // The plan is changed after the screen has cached the old one, so the new date and count
        // can only come from the info page's own refresh.
        StubBackend.setPlan("demo", "2098-01-02 03:04:05", 2)
        try {
            screen.findViewById<View>(R.id.layoutAccountInfo).performClick()
            val started = shadowOf(screen).nextStartedActivity
            assertEquals(AccountInfoActivity::class.java.name, started.component?.className)
            // Only create() runs, and the assertions right after it expect the values cached at
            // login.
            val info = Robolectric.buildActivity(AccountInfoActivity::class.java, started).create().get()
            assertEquals("账号：sd10001", info.text(R.id.tvUsername))
            assertEquals("设备数：1", info.text(R.id.tvDeviceCount))
            assertEquals("到期时间：2099-12-31 23:59:59", info.text(R.id.tvExpireAt))

            waitUntil { info.text(R.id.tvStatus) == "已更新到最新信息" }
            assertEquals("设备数：2", info.text(R.id.tvDeviceCount))
            assertEquals("到期时间：2098-01-02 03:04:05", info.text(R.id.tvExpireAt))
            assertEquals(2, login.getInt("current_device_count", 0))
            val left = info.secondsLeft()
            // The countdown has to drop below the first reading; waitUntil lets real time pass on
            // the looper for that.
            waitUntil { info.secondsLeft() < left }
        } finally {
            // Restores the plan the other tests expect, even when an assertion fails.
            StubBackend.setPlan("demo", "2099-12-31 23:59:59", 1)
        }
    }
}
