/*
 * Tests Sk5RenewActivity, a WebView screen for buying or renewing a plan, against StubBackend over
 * HTTPS. The https helper logs in and fetches the served page, so tests can use a real token and
 * the exact payloads the page's pay buttons would send. Calls go straight into the AndroidPay
 * JavaScript interface the activity registers. Outcomes are read from toasts, the last JavaScript
 * the activity evaluated, saved preferences and the activity result. Further tests call the
 * WebViewClient with hand-built requests to see which links are stopped, sent to the system or
 * left to the WebView, and check that the bridge does nothing once the loaded page is off its
 * origin.
 */
package net.ip12345.whalevpn.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.gson.JsonParser
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import net.ip12345.whalevpn.AppConfig
import net.ip12345.whalevpn.R
import net.ip12345.whalevpn.waitUntil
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.backend.StubBackend

@RunWith(RobolectricTestRunner::class)
class Sk5RenewActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun backend() = StubBackend.start()

    private fun https(url: String, form: String? = null): String {
        val c = URL(url).openConnection() as HttpsURLConnection
        if (form != null) {
            // Setting doOutput makes the request a POST carrying the form; without a form it is a
            // GET. The body is read as UTF-8.
            c.doOutput = true
            c.outputStream.use { it.write(form.toByteArray()) }
        }
        return c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    }

    /**
     * Logs in as demo and takes data.token from the JSON reply.
     */
    private fun login() = JsonParser.parseString(https(AppConfig.LOGIN_API_URL, "username=demo&password=demo1234"))
        .asJsonObject["data"].asJsonObject["token"].asString

    /**
     * mode chooses the page that is loaded, buy by default or renew.
     */
    private fun open(token: String, mode: String = "buy") = Robolectric.buildActivity(
        Sk5RenewActivity::class.java,
        Intent(app, Sk5RenewActivity::class.java).putExtra("token", token).putExtra("mode", mode)
    ).setup().get()

    private val Sk5RenewActivity.web get() = findViewById<WebView>(R.id.webView)!!
    /**
     * The object the activity registered under the AndroidPay name, cast so its methods can be
     * called directly.
     */
    private val Sk5RenewActivity.bridge get() = shadowOf(web).getJavascriptInterface("AndroidPay") as Sk5RenewActivity.PaymentBridge
    /**
     * The last script the activity evaluated, which is how it reports back to the page; null
     * before any.
     */
    private val Sk5RenewActivity.script: String? get() = shadowOf(web).lastEvaluatedJavascript

    /** What the loaded page's pay button for [method] passes: JSON.stringify of its object literal. */
    private fun Sk5RenewActivity.pagePayload(method: String): String {
        // Fetches the page the WebView last loaded and takes the object literal inside the
        // button's AndroidPay.pay call; the lazy .+? ends at the first )) followed by a quote.
        val html = https(shadowOf(web).lastLoadedUrl)
        val literal = Regex("""AndroidPay\.pay\("$method", JSON\.stringify\((.+?)\)\)'""").find(html)!!.groupValues[1]
        // Parsing and printing the literal again gives the JSON text the page's JSON.stringify
        // would pass.
        return JsonParser.parseString(literal).toString()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun opensPageOfItsModeWithEncodedTokenOrFinishesWithoutToken() {
        // A blank token finishes the screen at once with the expired-login toast and loads no
        // page.
        val blank = open(" ")
        assertTrue(blank.isFinishing)
        assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(blank.web).lastLoadedUrl)

        val buy = open("a+b=")
        // The token is URL-encoded, so + becomes %2B and = becomes %3D.
        assertEquals("${AppConfig.SK5_BUY_URL}?token=a%2Bb%3D", shadowOf(buy.web).lastLoadedUrl)
        assertEquals("购买套餐", buy.findViewById<TextView>(R.id.tvTitle)!!.text.toString())

        val renew = open(login(), "renew")
        assertEquals("套餐续费", renew.findViewById<TextView>(R.id.tvTitle)!!.text.toString())
        // With a real token the renew page is served with the demo account's name in it.
        val page = https(shadowOf(renew.web).lastLoadedUrl)
        assertTrue(page, page.contains("<h2>套餐续费</h2>") && page.contains("账号：demo"))
    }

    @Test
    fun alipayRunsPayTaskAndReportsItsOutcomeUnpaid() {
        val page = open(login())
        // The page's own alipay payload goes through the pay task; the outcome comes back through
        // __whaleAndroidPayResult with false and the task's message, which is also shown as a
        // toast.
        page.bridge.pay("alipay", page.pagePayload("alipay"))
        waitUntil { page.script?.contains("\"alipay\"") == true }
        assertTrue(page.script, page.script!!.contains("__whaleAndroidPayResult(\"alipay\",false,\"重复请求\")"))
        assertEquals("重复请求", ShadowToast.getTextOfLatestToast())
        // An unpaid outcome keeps the page open.
        assertFalse(page.isFinishing)
    }

    @Test
    fun wechatKeepsAppIdAndReportsWechatMissing() {
        val page = open(login())
        val payload = page.pagePayload("wechat")
        page.bridge.pay("wechat", payload)
        // Runs the main-thread work posted by the bridge before checking.
        idle()
        // The appid from sdk_params must be saved in pay_prefs under wx_app_id before the missing
        // app is reported.
        val appId = JsonParser.parseString(payload).asJsonObject["sdk_params"].asJsonObject["appid"].asString
        assertEquals(appId, app.getSharedPreferences("pay_prefs", 0).getString("wx_app_id", null))
        assertEquals("未安装微信", ShadowToast.getTextOfLatestToast())
        assertTrue(page.script, page.script!!.contains("__whaleAndroidPayResult(\"wechat\",false,\"未安装微信\")"))
    }

    @Test
    fun unparsablePayloadIsReported() {
        val page = open("t")
        // A truncated JSON object and an empty string must both be reported to the page and in a
        // toast as parse failures.
        for ((method, payload) in listOf("alipay" to "{\"order_info\":", "wechat" to "")) {
            page.bridge.pay(method, payload)
            idle()
            assertTrue(page.script, page.script!!.contains("__whaleAndroidPayResult(\"$method\",false,\"支付参数解析失败"))
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("支付参数解析失败"))
        }
    }

    @Test
    fun purchaseFinishedReturnsOkWithPurchaseSuccess() {
        val page = open("t")
        // A finished purchase closes the screen with RESULT_OK and purchase_success set to true.
        page.bridge.onPurchaseFinished(true)
        idle()
        assertTrue(page.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(page).resultCode)
        assertTrue(shadowOf(page).resultIntent.getBooleanExtra("purchase_success", false))
    }

    @Test
    fun bridgeIgnoresCallsOffThePayOrigin() {
        val page = open("t")
        val wechat = """{"sdk_params":{"appid":"wx00000000000000a1"}}"""
        val before = page.script
        // Each address differs from the allowed origin in one part only: the host, the http
        // scheme, or the port.
        for (url in listOf(
            "https://pay.other.example/pc_client/sk5_buy.php",
            "http://api.service.example/pc_client/sk5_buy.php",
            "https://api.service.example:8443/pc_client/sk5_buy.php",
        )) {
            page.web.loadUrl(url)
            page.bridge.pay("wechat", wechat)
            page.bridge.onPurchaseFinished(true)
            idle()
        }
        // None of the calls may have any effect: no toast, no new script, no finish and no saved
        // appid.
        assertEquals(0, ShadowToast.shownToastCount())
        assertEquals(before, page.script)
        assertFalse(page.isFinishing)
        assertNull(app.getSharedPreferences("pay_prefs", 0).getString("wx_app_id", null))

        // Back on the allowed origin under another path, the same wechat call is handled again.
        page.web.loadUrl("https://api.service.example/pc_client/sk5_renew.php")
        page.bridge.pay("wechat", wechat)
        idle()
        assertEquals("未安装微信", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun realNameLinksStopWithPromptAndPayLinksGoToSystem() {
        val page = open("t")
        val client = shadowOf(page.web).webViewClient
        // Builds a minimal main-frame GET request so shouldOverrideUrlLoading can be called as the
        // WebView would; true means the activity dealt with the link itself.
        fun follow(url: String) = client.shouldOverrideUrlLoading(page.web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })

        // A real-name link is stopped with the real-name dialog and starts no activity.
        assertTrue(follow("https://api.service.example/pc_client/real_name.php?from=buy"))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("政策原因需实名才可使用，您还未实名，请先完成实名认证。",
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertNull(shadowOf(page).nextStartedActivity)

        // With checkActivities on, starting an intent that no activity resolves fails, so the
        // alipays link gives the cannot-open toast.
        shadowOf(app).checkActivities(true)
        assertTrue(follow("alipays://platformapi/startapp?appId=20000067"))
        assertEquals("无法打开支付应用", ShadowToast.getTextOfLatestToast())

        val weixin = Uri.parse("weixin://wap/pay?prepayid=wx1")
        // Registering a handler for this exact weixin intent lets the start succeed.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, weixin), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.tencent.mm"; name = "com.tencent.mm.WebPay" }
        })
        assertTrue(follow(weixin.toString()))
        val started = shadowOf(page).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(weixin, started.data)

        // A pay-page link stays in the WebView, so the method returns false.
        assertFalse(follow("https://api.service.example/pc_client/sk5_buy.php?token=t"))
    }
}
