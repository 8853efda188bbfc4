/*
 * Exercises LoginActivity under Robolectric against StubBackend: blank-field errors, a good login
 * that opens ConnectionActivity and remembers the account, an unremembered password, closing the
 * screen mid-request, and refused or unreachable servers. login builds a fresh activity with both
 * fields filled. Tests click the button and then poll with waitUntil until a dialog shows or an
 * activity start is queued. Results are read from the started intent's extras, the login_prefs
 * preferences and the dialogs ShadowDialog records. StubBackend switches such as held replies or
 * unreachable mode are undone in finally blocks.
 */
package net.ip12345.whalevpn.activity

import android.app.Dialog
import android.content.Context
import android.os.Looper
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import java.net.URL
import net.ip12345.whalevpn.AppConfig
import net.ip12345.whalevpn.R
import net.ip12345.whalevpn.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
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
class LoginActivityTest {
    /**
     * The activities write login_prefs through this same application, so reads here see what they
     * stored.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun start() = StubBackend.start()

    private fun login(user: String, pass: String): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.usernameInput).setText(user)
        login.findViewById<EditText>(R.id.passwordInput).setText(pass)
        return login
    }

    private fun LoginActivity.clickLogin() = findViewById<Button>(R.id.loginButton).performClick()

    /**
     * Only a dialog that is still showing counts, because ShadowDialog keeps returning the latest
     * dialog even after it is dismissed.
     */
    private fun shownDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    @Test
    fun emptyFieldsShowError() {
        // Each pair leaves at least one field empty or blank: both empty, a one-space password, or
        // no user name.
        for ((user, pass) in listOf("" to "", "demo" to " ", "" to "demo1234")) {
            val login = login(user, pass)
            login.clickLogin()
            assertTrue(shownDialog()!!.findViewById<TextView>(R.id.dialogMessage).text.isNotBlank())
            // Dismissing the error must leave the button enabled for the next attempt.
            shownDialog()!!.findViewById<Button>(R.id.dialogButton).performClick()
            assertTrue(login.findViewById<Button>(R.id.loginButton).isEnabled)
        }
    }

    @Test
    fun goodCredentialsOpenConnectionAndAreRemembered() {
        val login = login("demo", "demo1234")
        login.findViewById<CheckBox>(R.id.rememberAccountCheck).isChecked = true
        login.findViewById<CheckBox>(R.id.rememberPasswordCheck).isChecked = true
        login.clickLogin()
        // The reply is handled later, so the test polls until the next activity start is queued.
        waitUntil { shadowOf(login).peekNextStartedActivity() != null }

        val next = shadowOf(login).nextStartedActivity
        assertEquals(ConnectionActivity::class.java.name, next.component!!.className)
        assertEquals("demo", next.getStringExtra("extra_account"))
        assertEquals("demo1234", next.getStringExtra("extra_password"))
        // Extras are checked exactly: the type string "3" and the refresh flag set to true.
        assertEquals("3", next.getStringExtra("extra_type"))
        assertTrue(next.getBooleanExtra("extra_refresh_login_account", false))
        assertTrue(login.isFinishing)

        val prefs = app.getSharedPreferences("login_prefs", Context.MODE_PRIVATE)
        val token = prefs.getString("login_token", "")!!
        // The token is checked against the accounts API directly; a reply containing code 200
        // shows the server accepts it.
        assertTrue(URL("${AppConfig.ACCOUNTS_API_URL}?token=$token").readText().contains("\"code\":200"))
        assertEquals("demo", prefs.getString("login_user", ""))

        // A new LoginActivity must prefill both fields from the remembered values.
        val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals("demo", again.findViewById<EditText>(R.id.usernameInput).text.toString())
        assertEquals("demo1234", again.findViewById<EditText>(R.id.passwordInput).text.toString())
    }

    @Test
    fun passwordLeftUnrememberedIsNotStored() {
        val login = login("demo", "demo1234")
        login.clickLogin()
        waitUntil { shadowOf(login).peekNextStartedActivity() != null }
        // Without the remember-password box the password is not passed on, and no stored
        // preference value contains it when read as a string.
        assertTrue(shadowOf(login).nextStartedActivity.getStringExtra("extra_password").isNullOrEmpty())
        val stored = app.getSharedPreferences("login_prefs", Context.MODE_PRIVATE).all.values
        assertFalse(stored.any { it.toString().contains("demo1234") })
    }

    @Test
    fun closingDuringLoginShowsNoError() {
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val login = controller.get()
        login.findViewById<EditText>(R.id.usernameInput).setText("demo")
        login.findViewById<EditText>(R.id.passwordInput).setText("demo1234")
        // holdReplies keeps StubBackend from answering until release is called, so the activity is
        // destroyed while its request is still open; the finally releases even if an assertion
        // fails first, so later tests are not blocked.
        val release = StubBackend.holdReplies()
        try {
            login.clickLogin()
            shadowOf(Looper.getMainLooper()).idle()
            controller.pause().stop().destroy()
        } finally {
            release()
        }
        // After release the reply reaches a destroyed activity; the button turning enabled shows
        // the reply was handled, and no dialog may have been created.
        waitUntil { login.findViewById<Button>(R.id.loginButton).isEnabled }
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun refusedCredentialsAndUnreachableServerShowMessage() {
        val login = login("demo", "wrong-password")
        val button = login.findViewById<Button>(R.id.loginButton)
        login.clickLogin()
        // Both conditions are awaited so the reply has been fully handled before the dialog is
        // read.
        waitUntil { shownDialog() != null && button.isEnabled }
        val refused = shownDialog()!!
        assertEquals("用户名或密码错误", refused.findViewById<TextView>(R.id.dialogMessage).text.toString())
        refused.findViewById<Button>(R.id.dialogButton).performClick()

        // The retry uses the right password, so the second error can only come from the
        // unreachable server.
        StubBackend.setUnreachable(true)
        try {
            login.findViewById<EditText>(R.id.passwordInput).setText("demo1234")
            login.clickLogin()
            waitUntil { shownDialog() != null && button.isEnabled }
        } finally {
            StubBackend.setUnreachable(false)
        }
        val unreachable = shownDialog()!!
        // A different dialog object shows a second error was raised rather than the first one
        // still showing.
        assertNotSame(refused, unreachable)
        assertTrue(unreachable.findViewById<TextView>(R.id.dialogMessage).text.isNotBlank())
        // After the failure the button is back to its login label, nothing has been started and no
        // token is stored.
        assertEquals("登录", button.text.toString())
        assertNull(shadowOf(login).peekNextStartedActivity())
        assertNull(app.getSharedPreferences("login_prefs", Context.MODE_PRIVATE).getString("login_token", null))
    }
}
