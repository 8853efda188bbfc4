/*
 * Tests the three TYPE modes of BlankActivity. Mode 0 is a preference screen for the connection
 * profile, mode 1 is a checklist of launchable apps stored as ROUTE_ALLOWED_APPS, and mode 2 saves
 * a certificate through the system document picker. open builds the activity with the TYPE extra
 * plus any other extras. screen finds the PreferenceFragmentCompat hosted in R.id.blank, and row
 * looks up a preference by its title or summary text. Values are checked in the default shared
 * preferences.
 */
package net.ip12345.whalevpn.activity

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import java.io.ByteArrayOutputStream
import net.ip12345.whalevpn.R
import net.ip12345.whalevpn.waitUntil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class BlankActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    private fun open(type: Int, extras: Intent.() -> Unit = {}) = Robolectric.buildActivity(
        BlankActivity::class.java,
        Intent(app, BlankActivity::class.java).putExtra("TYPE", type).apply(extras)
    ).setup().get()

    private val BlankActivity.screen get() = supportFragmentManager.findFragmentById(R.id.blank) as PreferenceFragmentCompat

    /** The list row showing [text] as its title or summary. */
    private fun PreferenceFragmentCompat.row(text: String): View? = (0 until listView.childCount)
        .map { listView.getChildAt(it) }
        .firstOrNull { row ->
            listOf(android.R.id.title, android.R.id.summary).any { row.findViewById<TextView>(it)?.text?.toString() == text }
        }

    @Test
    fun profilesShowsAndEditsTheConnectionProfile() {
        // Stored before opening, so the screen has to show it as a summary; a row with no stored
        // value is expected to show 未设置.
        prefs.edit().putString("HOME_HOSTNAME", "10.0.0.2").apply()
        val activity = open(0)
        assertEquals("Profiles", activity.title)
        val screen = activity.screen
        // Rows are bound only after layout passes run, hence the wait.
        waitUntil { screen.row("10.0.0.2") != null && screen.row("未设置") != null }

        screen.row("密码")!!.performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // android.R.id.edit is the text field of the androidx edit-text preference dialog.
        dialog.findViewById<EditText>(android.R.id.edit)!!.setText("s3cret")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The summary is expected to mask the password, while the stored value is the text that
        // was entered.
        waitUntil { screen.row("******") != null }
        assertEquals("s3cret", prefs.getString("HOME_PASSWORD", null))
        assertEquals("10.0.0.2", prefs.getString("HOME_HOSTNAME", null))
    }

    @Test
    fun appsKeepsTheCheckedLaunchableAppsForTheService() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        for ((pkg, label) in listOf("com.example.maps" to "地图", "com.example.mail" to "邮件")) {
            // nonLocalizedLabel is returned as the app label, so the rows read 地图 and 邮件.
            val info = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = info })
            // Each fake app is installed and also registered as a result of the MAIN/LAUNCHER
            // query.
            shadowOf(app.packageManager).addResolveInfoForIntent(launcher, ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = info }
            })
        }
        // Only maps is allowed before the screen opens, so it must start checked and mail
        // unchecked.
        prefs.edit().putStringSet("ROUTE_ALLOWED_APPS", setOf("com.example.maps")).apply()
        val activity = open(1)
        assertEquals("Allowed Apps", activity.title)
        val screen = activity.screen
        waitUntil { screen.row("地图") != null && screen.row("邮件") != null }
        fun checked(label: String) = screen.row(label)!!.findViewById<CheckBox>(android.R.id.checkbox).isChecked
        assertTrue(checked("地图"))
        assertFalse(checked("邮件"))

        screen.row("邮件")!!.performClick()
        // Each click writes the set straight away, so it is read back without waiting; only the
        // checkbox redraw is waited for at the end.
        assertEquals(setOf("com.example.maps", "com.example.mail"), prefs.getStringSet("ROUTE_ALLOWED_APPS", null))
        screen.row("地图")!!.performClick()
        assertEquals(setOf("com.example.mail"), prefs.getStringSet("ROUTE_ALLOWED_APPS", null))
        waitUntil { !checked("地图") && checked("邮件") }
    }

    /**
     * These bytes only need to arrive unchanged in the written document.
     */
    private val cert = "-----BEGIN CERTIFICATE-----\nMIIBszCCAVmgAwIBAgIU\n-----END CERTIFICATE-----\n".toByteArray()
    private val certExtras: Intent.() -> Unit = { putExtra("FILENAME", "whalevpn-ca.crt"); putExtra("CERT", cert) }

    /** A document the picker hands back, and what gets written to it. */
    private fun document(name: String): Pair<Uri, ByteArrayOutputStream> {
        val doc = Uri.parse("content://com.android.externalstorage.documents/document/primary%3A$name")
        // registerOutputStream makes the content resolver hand out this stream when the URI is
        // opened for writing.
        return doc to ByteArrayOutputStream().also { shadowOf(app.contentResolver).registerOutputStream(doc, it) }
    }

    @Test
    fun saveCertWritesTheChosenDocumentOrJustFinishes() {
        val save = open(2, certExtras)
        // Opening with TYPE 2 starts the picker for a result right away; nothing is written until
        // the result comes back.
        val pick = shadowOf(save).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.action)
        assertEquals("whalevpn-ca.crt", pick.getStringExtra(Intent.EXTRA_TITLE))
        val (doc, written) = document("whalevpn-ca.crt")
        shadowOf(save).receiveResult(pick, Activity.RESULT_OK, Intent().setData(doc))
        // The document must hold exactly the bytes passed in the CERT extra.
        assertArrayEquals(cert, written.toByteArray())
        assertTrue(save.isFinishing)

        val cancel = open(2, certExtras)
        shadowOf(cancel).receiveResult(shadowOf(cancel).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertTrue(cancel.isFinishing)
        // written belongs to the first run, and its size staying at cert.size shows the cancelled
        // run added nothing.
        assertEquals(cert.size, written.size())

        // recreate() rebuilds the activity, and the picker request read from the new instance must
        // still carry the file name.
        val rotated = Robolectric.buildActivity(BlankActivity::class.java,
            Intent(app, BlankActivity::class.java).putExtra("TYPE", 2).apply(certExtras)).setup().recreate().get()
        assertEquals("whalevpn-ca.crt", shadowOf(rotated).nextStartedActivityForResult.intent.getStringExtra(Intent.EXTRA_TITLE))
    }
}
