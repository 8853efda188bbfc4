/*
 * Checks that a WeChat pay response reaching WXPayEntryActivity ends up on an open
 * Sk5RenewActivity page. fromWechat builds the intent the way WeChat would: it writes a PayResp
 * into a bundle, adds the SDK's message token, sends it through MMessageActV2 from a context that
 * poses as the WeChat package, and takes back the activity start that Robolectric recorded. The
 * test opens the renewal page first so its WebView exists. For each result code it then starts the
 * entry activity and expects three things: the activity finishes, a broadcast limited to the app's
 * package goes out, and, once the looper idles, both a JavaScript call and a toast carry the same
 * text.
 */
package com.dalvovan.feiyu.wxapi

import android.content.ContextWrapper
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.webkit.WebView
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelpay.PayResp
import net.ip12345.whalevpn.R
import net.ip12345.whalevpn.activity.Sk5RenewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WXPayEntryActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The intent WeChat starts after a payment: its pay response sent through the SDK's message channel. */
    private fun fromWechat(errCode: Int, errStr: String?): Intent {
        val bundle = Bundle()
        PayResp().apply { this.errCode = errCode; this.errStr = errStr; prepayId = "wx1" }.toBundle(bundle)
        bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
        val wechat = object : ContextWrapper(app) {
            // The sender reports the WeChat package name, so the intent looks as if WeChat sent
            // it.
            override fun getPackageName() = "com.tencent.mm"
        }
        // A false return from send fails the test here, before any activity is looked for.
        assertTrue(MMessageActV2.send(wechat, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            targetClassName = WXPayEntryActivity::class.java.name
            content = "weixin://sendresp?appid=wx00000000000000a1"
            this.bundle = bundle
        }))
        // Robolectric records started activities instead of launching them, so the intent is taken
        // back from the application shadow.
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun payResultReachesTheOpenPayPageAndEntryFinishes() {
        // The page is set up before any result arrives, so its WebView already exists to receive
        // the script.
        val page = Robolectric.buildActivity(
            Sk5RenewActivity::class.java,
            Intent(app, Sk5RenewActivity::class.java).putExtra("token", "t").putExtra("mode", "buy")
        ).setup().get()
        val web = page.findViewById<WebView>(R.id.webView)!!
        // Each case pairs (errCode, errStr) with (success flag, message): 0 succeeds, -2 is a
        // cancel, and -1 shows errStr when it is present, otherwise a text that ends in the code.
        for ((resp, expected) in listOf(
            Pair(0, null) to (true to "微信支付完成"),
            Pair(-2, null) to (false to "微信支付已取消"),
            Pair(-1, "签名错误") to (false to "签名错误"),
            Pair(-1, null) to (false to "微信支付失败：-1"),
        )) {
            val entry = Robolectric.buildActivity(WXPayEntryActivity::class.java, fromWechat(resp.first, resp.second))
                .setup().get()
            assertTrue(entry.isFinishing)
            // last() is used because earlier cases leave their broadcasts in the list.
            assertEquals(app.packageName, shadowOf(app).broadcastIntents.last().`package`)
            // The broadcast and the page's reaction run through the main looper, so it is idled
            // before anything is checked.
            shadowOf(Looper.getMainLooper()).idle()
            val script = shadowOf(web).lastEvaluatedJavascript
            // For -1 with no errStr the expected call is
            // __whaleAndroidPayResult("wechat",false,"微信支付失败：-1"); the script is passed as the
            // message, so a mismatch prints what actually ran.
            assertTrue(script, script.contains("__whaleAndroidPayResult(\"wechat\",${expected.first},\"${expected.second}\")"))
            assertEquals(expected.second, ShadowToast.getTextOfLatestToast())
        }
    }
}
