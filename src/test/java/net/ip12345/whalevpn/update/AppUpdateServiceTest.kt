/*
 * Runs under Robolectric against the stub HTTPS backend, which is started before each test and has
 * its advertised update reset after each one. The tests cover three things: which versions check()
 * offers, the JSON and plain-text update formats that the private parser accepts, and the SHA-256
 * check and file naming done by downloadApk.
 */
package net.ip12345.whalevpn.update

import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.StubBackend

@RunWith(RobolectricTestRunner::class)
class AppUpdateServiceTest {
    private val apkUrl = "https://updates.homepage.example/qqip/whalevpn.apk"

    @Before
    fun start() = StubBackend.start()

    /**
     * Passing null as sha256 makes the stub advertise the hash of its own APK; 2026.1.196 is a
     * version the first test expects not to be offered.
     */
    @After
    fun restore() = StubBackend.setUpdate("2026.1.196", apkUrl, null)

    @Test
    fun checkOffersOnlyVersionsNewerThanTheApp() {
        val newer = listOf("2026.1.197", "2026.2", "2026.1.196.1", "2027.0.0", "2026.1.200")
        // Version parts must compare as numbers: 2026.1.96 is older, 2026.01.196 counts as equal,
        // and 2026.1 is not newer.
        val notNewer = listOf("2026.1.196", "2026.01.196", "2026.1.96", "2025.12.999", "2026.1")
        for (v in newer + notNewer) {
            StubBackend.setUpdate(v, apkUrl, null)
            // v is the assertion message, so a failure names the version that broke.
            assertEquals(v, v in newer, AppUpdateService.check()?.version == v)
        }
    }

    @Test
    fun updateJsonAndPlainTextForms() {
        // parseUpdateInfo is private, so it is reached by reflection and invoked on the
        // AppUpdateService object.
        val parse = AppUpdateService::class.java.getDeclaredMethod("parseUpdateInfo", String::class.java)
            .apply { isAccessible = true }
        fun info(text: String) = parse.invoke(AppUpdateService, text) as AppUpdateInfo?

        assertEquals(AppUpdateInfo("2026.2.1", "https://x/a.apk", "ab", false, "说明"),
            info("""{"version":"2026.2.1","apkUrl":"https://x/a.apk","sha256":"ab","force":false,"notes":"说明"}"""))
        // The alternate keys are accepted too; a missing sha256 becomes "" and a missing force
        // becomes true.
        assertEquals(AppUpdateInfo("2026.2.1", "https://x/b.apk", "", true, "日志"),
            info(""" {"versionName":"2026.2.1","downloadUrl":"https://x/b.apk","changelog":"日志"} """))
        assertEquals(false, info("""{"version":"2026.2.1","forceUpdate":false}""")!!.force)
        assertNull(info("""{"notes":"无版本"}"""))
        // Plain text carrying v2026.2.1 yields only the version, with an empty URL, an empty hash
        // and force set to true.
        assertEquals(AppUpdateInfo("2026.2.1", "", "", true, ""), info("最新版本：v2026.2.1\n"))
        assertNull(info("暂无更新 2026"))
        assertNull(info("  "))
    }

    @Test
    fun downloadChecksSha256() {
        // This path is relative to the working directory and points at the same APK the stub
        // serves.
        val bytes = File("stubs/data/whalevpn.apk").readBytes()
        val hash = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val dir = Files.createTempDirectory("update").toFile()
        // A lowercase hash, a padded uppercase hash and an empty hash all pass, so case and
        // surrounding blanks must be ignored and an empty hash skips the check.
        for (expected in listOf(hash, " ${hash.uppercase()} ", "")) {
            val file = AppUpdateService.downloadApk(dir, AppUpdateInfo("2026.2 beta/1", apkUrl, expected, true, "")) {}
            // The space and slash in the version become underscores in the file name under
            // app_update.
            assertEquals(File(dir, "app_update/update-2026.2_beta_1.apk"), file)
            assertArrayEquals(bytes, file.readBytes())
        }
        // A reversed hash must throw IllegalStateException and leave no file behind.
        val wrong = runCatching {
            AppUpdateService.downloadApk(dir, AppUpdateInfo("2026.3", apkUrl, hash.reversed(), true, "")) {}
        }
        assertTrue(wrong.exceptionOrNull() is IllegalStateException)
        assertFalse(File(dir, "app_update/update-2026.3.apk").exists())
    }
}
