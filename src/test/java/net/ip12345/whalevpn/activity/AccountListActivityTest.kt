/*
 * Exercises AccountListActivity against StubBackend: listing, opening an account, searching,
 * refreshing, logging out, and an expired token. demoToken logs in with a raw HTTP POST to the
 * login URL and reads data.token from the JSON reply. open stores a token in login_prefs, builds
 * the activity, and waits for the refresh button to become enabled, which the tests treat as the
 * end of loading. rows and names read the account container. A row without an account-name view
 * must be a plain TextView, and its text is shown in brackets; this is how the empty-result
 * message appears.
 */
package net.ip12345.whalevpn.activity

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URL
import net.ip12345.whalevpn.AppConfig
import net.ip12345.whalevpn.R
import net.ip12345.whalevpn.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.backend.StubBackend

@RunWith(RobolectricTestRunner::class)
class AccountListActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * open writes the token here, and the tests read the chosen account and type back from the
     * same file.
     */
    private val prefs = app.getSharedPreferences("login_prefs", Context.MODE_PRIVATE)

    @Before
    fun start() = StubBackend.start()

    private fun demoToken(): String {
        val conn = URL(AppConfig.LOGIN_API_URL).openConnection() as HttpURLConnection
        conn.doOutput = true
        // Setting doOutput and writing a body makes HttpURLConnection send a POST with
        // form-encoded fields.
        conn.outputStream.use { it.write("username=demo&password=demo1234".toByteArray()) }
        val body = conn.inputStream.bufferedReader().use { it.readText() }
        // Throws if the reply has no data or token field, which fails the test at the login step.
        return JsonParser.parseString(body).asJsonObject["data"].asJsonObject["token"].asString
    }

    private fun open(token: String): AccountListActivity {
        // commit writes before it returns, so the token is already stored when the activity is
        // built.
        prefs.edit().putString("login_token", token).commit()
        return Robolectric.buildActivity(AccountListActivity::class.java, Intent(app, AccountListActivity::class.java))
            .setup().get().also { a -> waitUntil { a.findViewById<View>(R.id.btnRefresh).isEnabled } }
    }

    private fun rows(a: AccountListActivity): List<View> =
        a.findViewById<LinearLayout>(R.id.accountContainer).let { c -> (0 until c.childCount).map { c.getChildAt(it) } }

    private fun names(a: AccountListActivity) =
        rows(a).map { it.findViewById<TextView>(R.id.tvAccountName)?.text?.toString() ?: "(${(it as TextView).text})" }

    @Test
    fun listsAccountsAndOpensTheChosenOne() {
        val list = open(demoToken())
        assertEquals(listOf("sd10001", "dt20001"), names(list))
        // Row 1 is the second account, dt20001.
        rows(list)[1].findViewById<View>(R.id.btnConnect).performClick()

        val next = shadowOf(list).nextStartedActivity
        assertEquals(ConnectionActivity::class.java.name, next.component!!.className)
        // The type travels as the string 3 and is expected in the prefs as well.
        assertEquals("3", next.getStringExtra("extra_type"))
        assertEquals("dt20001", next.getStringExtra("extra_account"))
        assertEquals("Rz57nWc4", next.getStringExtra("extra_password"))
        assertEquals("2099-06-30 23:59:59", next.getStringExtra("extra_expire_at"))
        assertEquals("dt20001", prefs.getString("current_user", ""))
        assertEquals("3", prefs.getString("type", ""))
    }

    @Test
    fun searchFiltersByAccountExpiryAndType() {
        val list = open(demoToken())
        val search = list.findViewById<EditText>(R.id.searchInput)
        // The cases expect an account match that ignores case (SD1), trimmed input around an
        // expiry date, a type word, text common to all rows, no match at all, and blank input that
        // shows everything.
        val cases = listOf(
            "SD1" to listOf("sd10001"),
            " 2099-06 " to listOf("dt20001"),
            "静态" to listOf("sd10001"),
            "账号" to listOf("sd10001", "dt20001"),
            "Kx82" to listOf("(没有匹配的账号)"),
            "   " to listOf("sd10001", "dt20001")
        )
        for ((query, expected) in cases) {
            search.setText(query)
            // The query is the failure message, so a wrong case names itself.
            assertEquals(query, expected, names(list))
        }
    }

    @Test
    fun refreshKeepsFilterAndLogoutReturnsToLogin() {
        val list = open(demoToken())
        list.findViewById<EditText>(R.id.searchInput).setText("dt")
        // single() also asserts that the dt filter left exactly one row.
        val before = rows(list).single()
        list.findViewById<View>(R.id.btnRefresh).performClick()
        // Right after the click the label is expected to read as loading, before the reply
        // arrives.
        assertEquals("加载中...", list.findViewById<TextView>(R.id.tvRefreshText).text.toString())
        waitUntil { list.findViewById<View>(R.id.btnRefresh).isEnabled }
        // A different view object shows the list was rebuilt, and the names check shows the filter
        // was applied again.
        assertNotSame(before, rows(list).single())
        assertEquals(listOf("dt20001"), names(list))

        list.findViewById<View>(R.id.btnLogout).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
        assertTrue(list.isFinishing)
        // Logout is expected to remove the stored token.
        assertEquals(null, prefs.getString("login_token", null))
    }

    @Test
    fun expiredTokenGoesBackToLogin() {
        val list = open("expired-token")
        val dialog = ShadowDialog.getLatestDialog()
        // The expired token is expected to bring up the app's own dialog, found through its
        // dialogMessage and dialogButton ids.
        assertEquals("登录已过期，请重新登录", dialog.findViewById<TextView>(R.id.dialogMessage).text.toString())
        dialog.findViewById<Button>(R.id.dialogButton).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
        assertTrue(list.isFinishing)
    }
}
