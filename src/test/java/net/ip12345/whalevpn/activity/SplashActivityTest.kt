/*
 * Checks SplashActivity's launch path: it is the launcher activity, it runs an update check
 * against StubBackend, and then it either opens LoginActivity or offers an update. setUpdate fixes
 * the offered version, APK address and hash, and restore resets them after each test. The update
 * tests follow dialogs in order by waiting each time for a showing dialog other than the previous
 * one. holdApk stops the download half way to check progress; install permission is then asked for
 * through settings, and the installer opens when the screen resumes.
 */
package net.ip12345.whalevpn.activity

import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.time.Duration
import net.ip12345.whalevpn.R
import net.ip12345.whalevpn.waitUntil
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubs.backend.StubBackend

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val apkUrl = "https://updates.homepage.example/qqip/whalevpn.apk"
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun start() = StubBackend.start()

    /**
     * Puts the default update back after each test so an offered update does not reach the next
     * one.
     */
    @After
    fun restore() = StubBackend.setUpdate("2026.1.196", apkUrl, null)

    private fun launch(): ActivityController<SplashActivity> {
        // The launcher intent must resolve to SplashActivity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashActivity::class.java.name, launch.component!!.className)
        return Robolectric.buildActivity(SplashActivity::class.java, launch).setup()
    }

    private fun latest(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun waitForDialog(after: Dialog? = null): Dialog {
        // The dialog must differ from after, so one still showing from the previous step does not
        // end the wait.
        waitUntil { latest().let { it != null && it !== after } }
        return latest()!!
    }

    @Test
    fun launcherOpensLoginWhenNoUpdate() {
        val splash = launch().get()
        waitUntil { shadowOf(splash).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun closingDuringTheWaitOpensNothing() {
        val controller = launch()
        // the check ends while the clock stands still, so the 2 s wait has not run out
        val end = System.currentTimeMillis() + 3000
        // Sleeping in 10 ms steps for three seconds of real time lets the backend reply be handled
        // on each idle.
        while (System.currentTimeMillis() < end) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
        // After destroy, the clock runs three seconds past the two-second wait, and nothing may be
        // started.
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertNull(shadowOf(controller.get()).peekNextStartedActivity())
    }

    @Test
    fun updateDownloadsAsksInstallPermissionAndOpensInstaller() {
        StubBackend.setUpdate("2026.1.197", apkUrl, null)
        // Without install permission the flow must ask for it once the download ends.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        // The held download stops half way; release is called again in the finally in case an
        // assertion fails first.
        val release = StubBackend.holdApk()
        try {
            val controller = launch()
            val splash = controller.get()
            val offer = waitForDialog()
            assertTrue(offer.findViewById<TextView>(R.id.dialogMessage).text.contains("v2026.1.197"))
            offer.findViewById<Button>(R.id.dialogButton).apply { assertEquals("立即更新", text) }.performClick()

            val download = waitForDialog(offer)
            waitUntil { download.findViewById<TextView>(R.id.progressText).text.startsWith("50%") }
            // Both the progress text and the bar show 50 while the download is held.
            assertEquals(50, download.findViewById<ProgressBar>(R.id.downloadProgress).progress)
            release()

            // Once the download finishes, the install-permission prompt appears.
            val ask = waitForDialog(download) as AlertDialog
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            waitUntil { shadowOf(splash).peekNextStartedActivity() != null }
            val settings = shadowOf(splash).nextStartedActivity
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
            // Settings opens on this app's own package.
            assertEquals("package:${app.packageName}", settings.dataString)

            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            // Granting permission and then pausing and resuming, as on returning from settings,
            // opens the installer.
            controller.pause().resume()
            val install = shadowOf(splash).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, install.action)
            assertEquals("application/vnd.android.package-archive", install.type)
            assertEquals("${app.packageName}.fileprovider", install.data!!.authority)
            // The installer gets the file through this app's FileProvider with read permission
            // granted.
            assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            // The cached file, named after the version, must match the served APK byte for byte.
            assertArrayEquals(File("stubs/data/whalevpn.apk").readBytes(),
                File(app.cacheDir, "app_update/update-2026.1.197.apk").readBytes())
            assertTrue(splash.isFinishing)
        } finally {
            release()
        }
    }

    @Test
    fun updateWithoutApkOpensWebsite() {
        // With an empty APK address the offer's button opens the homepage instead.
        StubBackend.setUpdate("2026.2", "", null)
        val splash = launch().get()
        waitForDialog().findViewById<Button>(R.id.dialogButton).apply { assertEquals("打开官网", text) }.performClick()
        val site = shadowOf(splash).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, site.action)
        assertEquals("https://www.homepage.example", site.dataString)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun wrongHashOffersRetry() {
        // A hash is set that the test expects the download to fail against; install permission is
        // granted so only the hash check can fail.
        StubBackend.setUpdate("2026.1.197", apkUrl, "0".repeat(64))
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val splash = launch().get()
        waitForDialog().findViewById<Button>(R.id.dialogButton).performClick()
        // The latest dialog at this point is the offer just clicked, so the wait is for the next
        // one.
        val failed = waitForDialog(ShadowDialog.getLatestDialog())
        assertEquals("更新失败", failed.findViewById<TextView>(R.id.dialogTitle).text)
        failed.findViewById<Button>(R.id.dialogButton).apply { assertEquals("重试", text) }.performClick()
        // Retry downloads again, as the progress bar shows, and fails a second time.
        val again = waitForDialog(failed)
        assertTrue(again.findViewById<ProgressBar>(R.id.downloadProgress) != null)
        assertEquals("更新失败", waitForDialog(again).findViewById<TextView>(R.id.dialogTitle).text)
        // After failures nothing is started and the splash stays open.
        assertEquals(null, shadowOf(splash).peekNextStartedActivity())
        assertFalse(splash.isFinishing)
    }
}
