package net.ip12345.whalevpn

import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import java.time.Duration
import net.ip12345.whalevpn.activity.LoginActivity
import net.ip12345.whalevpn.service.Sk5VpnService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowChoreographer

/**
 * Runs the main looper with the clock following real time, as on a device, until [done] holds;
 * [tick] runs on every round.
 */
fun waitUntil(timeoutMs: Long = 20_000, tick: () -> Unit = {}, done: () -> Boolean) {
    // Frames follow the clock too, so an endless animation cannot hold the looper.
    ShadowChoreographer.setPaused(true)
    ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    val end = System.currentTimeMillis() + timeoutMs
    var last = System.currentTimeMillis()
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        val now = System.currentTimeMillis()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
        last = now
        tick()
    }
}

/**
 * Logs in through LoginActivity and returns the intent it opens the connection screen with.
 */
fun loginAs(user: String, password: String): Intent {
    // Every test runs on the same phone, so a new line replaces the last test's one on the backend.
    RuntimeEnvironment.getApplication().getSharedPreferences("login_prefs", 0).edit()
        .putString("sk5_install_id", "testphone").apply()
    val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    login.findViewById<EditText>(R.id.usernameInput).setText(user)
    login.findViewById<EditText>(R.id.passwordInput).setText(password)
    login.findViewById<Button>(R.id.loginButton).performClick()
    waitUntil { shadowOf(login).peekNextStartedActivity() != null }
    return shadowOf(login).nextStartedActivity
}

/**
 * Plays the host for Sk5VpnService: hands each intent the app started to one service instance.
 */
class VpnHost {
    var service: ServiceController<Sk5VpnService>? = null
    private var startId = 0

    fun deliver() {
        while (true) {
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService ?: return
            val controller = service ?: Robolectric.buildService(Sk5VpnService::class.java, intent).create()
            service = controller
            controller.withIntent(intent).startCommand(0, ++startId)
        }
    }
}
