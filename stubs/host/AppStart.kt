// Robolectric as the Android host: starts the launcher activity as a phone would, follows the
// screen it opens, and prints what each screen shows. Run by the README's start command.
package stubs.host

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import net.ip12345.whalevpn.waitUntil
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.StubBackend

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        StubBackend.start()
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        // Unlike a phone, at most two screens are built, so a third started activity is never
        // shown, and the chain ends early if waiting for or taking the next intent fails.
        repeat(2) {
            val next = intent ?: return
            val cls = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
            val activity = Robolectric.buildActivity(cls, next).setup().get()
            println("== ${cls.simpleName}")
            show(activity.window.decorView)
            intent = runCatching {
                waitUntil(10_000) { shadowOf(activity).peekNextStartedActivity() != null }
                shadowOf(activity).nextStartedActivity
            }.getOrNull()
        }
    }

    private fun show(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && (view.text.isNotBlank() || !view.hint.isNullOrBlank())) {
            println("  ${view.javaClass.simpleName}: ${view.text.ifBlank { "(${view.hint})" }}")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i))
    }
}
