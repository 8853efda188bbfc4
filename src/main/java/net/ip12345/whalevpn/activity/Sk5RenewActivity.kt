/*
 * Hosts a WebView purchase or renewal page, loaded with the login token in its query, and carries
 * out the page's payment requests through the Alipay and WeChat SDKs. Page script calls the
 * AndroidPay bridge, and each call hops to the UI thread. The call is ignored unless the WebView
 * is still on the loaded page's scheme, host and port; otherwise it goes to payAlipay or
 * payWechat. Both payment paths end in dispatchPayResult, which shows a toast and hands the
 * outcome back to the page; WeChat results arrive later through a broadcast receiver registered in
 * onCreate and unregistered in onDestroy. Real-name links are caught both natively and by a script
 * injected after every page load, so they only show a notice, and onPurchaseFinished sets the
 * activity result and closes.
 */
package net.ip12345.whalevpn.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.alipay.sdk.app.PayTask
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.net.URLEncoder
import java.util.Locale
import net.ip12345.whalevpn.AppConfig
import net.ip12345.whalevpn.databinding.ActivitySk5RenewBinding

/**
 * Expects EXTRA_TOKEN and optionally EXTRA_MODE in the starting intent; a blank token closes the
 * activity at once, and any mode other than MODE_RENEW is treated as a purchase.
 */
class Sk5RenewActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySk5RenewBinding
    private val gson = Gson()

    /**
     * Set only after registration, so onDestroy skips unregistering when onCreate returned early
     * for a blank token; unregistering a receiver that was never registered throws.
     */
    private var wxReceiverRegistered = false
    /**
     * Holds only the base URL, without the token; it stays null when onCreate exits early, and
     * then every bridge call is a no-op.
     */
    private var payPageUri: Uri? = null

    /**
     * WeChat reports the payment outcome by broadcast rather than to this activity directly. Code
     * 0 counts as success and -2 as a user cancel. Any other code uses the sent error text or, if
     * that is blank, the code itself; a missing code extra reads as -1 and is reported as a
     * failure.
     */
    private val wxPayReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null || intent.action != WX_PAY_RESULT_ACTION) return
            val errCode = intent.getIntExtra(EXTRA_WX_ERR_CODE, -1)
            val message = when (errCode) {
                0 -> "微信支付完成"
                -2 -> "微信支付已取消"
                else -> intent.getStringExtra(EXTRA_WX_ERR_STR).orEmpty().ifBlank { "微信支付失败：${errCode}" }
            }
            dispatchPayResult("wechat", errCode == 0, message)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySk5RenewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnBack.setOnClickListener { goBackOrClose() }
        binding.btnClose.setOnClickListener { finish() }

        val token = intent.getStringExtra(EXTRA_TOKEN).orEmpty()
        // A missing or blank mode falls back to MODE_BUY.
        val mode = intent.getStringExtra(EXTRA_MODE).orEmpty().ifBlank { MODE_BUY }
        if (token.isBlank()) {
            Toast.makeText(this, "登录已过期，请重新登录", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        binding.tvTitle.text = if (mode == MODE_RENEW) "套餐续费" else "购买套餐"
        // Registered before the page loads, so the receiver is in place before the page can start
        // any WeChat payment.
        registerWxReceiver()
        setupWebView()
        // URL-encoding keeps characters such as '&' or '+' from breaking the query; for example a
        // token 'a+b' is sent as 'a%2Bb'.
        val encodedToken = URLEncoder.encode(token, "UTF-8")
        val baseUrl = if (mode == MODE_RENEW) AppConfig.SK5_RENEW_URL else AppConfig.SK5_BUY_URL
        payPageUri = Uri.parse(baseUrl)
        binding.webView.loadUrl("$baseUrl?token=$encodedToken")
    }

    /**
     * Uses the WebView's current URL, not the one loaded at start, so navigating to another host
     * disables the bridge. Ports are compared as parsed: an explicit :443 gives 443 while an
     * absent port gives -1, so those count as different origins. A null base or current URL
     * returns false.
     */
    private fun isOnPayPageOrigin(): Boolean {
        val base = payPageUri ?: return false
        val current = binding.webView.url?.let { Uri.parse(it) } ?: return false
        return current.scheme.equals(base.scheme, ignoreCase = true) &&
            current.host.equals(base.host, ignoreCase = true) &&
            current.port == base.port
    }

    /**
     * From Android 13 the flagged overload is used; RECEIVER_NOT_EXPORTED limits delivery to
     * broadcasts from this app.
     */
    private fun registerWxReceiver() {
        val filter = IntentFilter(WX_PAY_RESULT_ACTION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(wxPayReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(wxPayReceiver, filter)
        }
        wxReceiverRegistered = true
    }

    /**
     * Must run before loadUrl so the bridge and both clients are attached for the first load.
     */
    private fun setupWebView() {
        binding.webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            // Every load of the page is fetched from the network instead of the cache.
            cacheMode = WebSettings.LOAD_NO_CACHE
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            // Appends a suffix to the WebView's default user agent, keeping the existing value in
            // front.
            userAgentString = "$userAgentString WhaleVPN-Android-SK5"
        }
        // Page script sees this as window.AndroidPay; its methods are invoked off the UI thread,
        // which is why each one posts its work with runOnUiThread.
        binding.webView.addJavascriptInterface(PaymentBridge(), "AndroidPay")
        binding.webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                binding.progressBar.progress = newProgress
                // Hidden once progress reaches 100, shown for any lower value.
                binding.progressBar.visibility = if (newProgress >= 100) View.GONE else View.VISIBLE
            }

            override fun onConsoleMessage(message: ConsoleMessage?): Boolean {
                message?.let {
                    Log.w("Sk5RenewWeb", "${it.message()} (${it.sourceId()}:${it.lineNumber()})")
                }
                return super.onConsoleMessage(message)
            }
        }
        binding.webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                binding.progressBar.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                binding.progressBar.visibility = View.GONE
                // Runs after every finished load, including back navigations and reloads; the
                // script's own guard flag stops it from wrapping the page functions twice within
                // one page.
                injectAndroidRealNamePromptScript()
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                // Only main-frame failures are reported; errors for images, scripts or subframes
                // are ignored.
                if (request?.isForMainFrame == true) {
                    val message = error?.description?.toString().orEmpty().ifBlank { "页面加载失败" }
                    // The query carries the login token, so it is left out of the log
                    Log.e("Sk5RenewWeb", "load error: $message url=${request.url?.buildUpon()?.clearQuery()?.build()}")
                    Toast.makeText(this@Sk5RenewActivity, message, Toast.LENGTH_SHORT).show()
                }
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                if (request?.isForMainFrame == true) {
                    // A null response gives status 0 in the log and the toast.
                    val statusCode = errorResponse?.statusCode ?: 0
                    val reason = errorResponse?.reasonPhrase.orEmpty()
                    Log.e("Sk5RenewWeb", "http error: $statusCode $reason url=${request.url?.buildUpon()?.clearQuery()?.build()}")
                    Toast.makeText(this@Sk5RenewActivity, "页面加载失败：$statusCode", Toast.LENGTH_SHORT).show()
                }
            }

            // Returning true stops the WebView from loading the URL itself; false lets it navigate
            // normally.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url?.toString().orEmpty()
                return openExternalPayUrl(url)
            }

            // Older overload, routed the same way for platforms that call the string form.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return openExternalPayUrl(url.orEmpty())
            }
        }
    }

    private fun openExternalPayUrl(url: String): Boolean {
        if (isRealNameUrl(url)) {
            showRealNamePrompt()
            return true
        }
        if (url.startsWith("alipay", ignoreCase = true) ||
            url.startsWith("weixin", ignoreCase = true) ||
            url.startsWith("weixinwap", ignoreCase = true)
        ) {
            // A failed start, such as no installed app handling the scheme, becomes a toast; the
            // URL is still consumed, so the WebView does not try to load it.
            runCatching {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }.onFailure {
                Toast.makeText(this, "无法打开支付应用", Toast.LENGTH_SHORT).show()
            }
            return true
        }
        return false
    }

    /**
     * Substring match on the whole lower-cased URL, so a marker in the host, path or query all
     * count; the injected script holds the same list, and the two must change together.
     */
    private fun isRealNameUrl(url: String): Boolean {
        val lower = url.lowercase(Locale.ROOT)
        return lower.contains("site_login.php") ||
            lower.contains("real_name") ||
            lower.contains("realname") ||
            lower.contains("is_real")
    }

    private fun showRealNamePrompt() {
        AlertDialog.Builder(this)
            .setTitle("实名认证提示")
            .setMessage(REAL_NAME_PROMPT)
            .setPositiveButton("确定", null)
            .show()
    }

    // Replaces the page's real-name handlers so they only show a notice instead of opening the verification flow
    private fun injectAndroidRealNamePromptScript() {
        // Gson turns the prompt into a quoted JavaScript string literal, escaping quotes and
        // backslashes, so it can be spliced into the script as a value.
        val message = gson.toJson(REAL_NAME_PROMPT)
        // openExternal and handleStatusConfirm are wrapped, keeping the page's earlier function
        // for every non-real-name case; showRealNameModal and openRealNamePage are replaced
        // outright. showRealNameModal prefers statusModal, then realNameModal, then a plain alert.
        // It sets __statusAction to 'realname' so the wrapped handleStatusConfirm only closes the
        // modal.
        val script = """
            (function(){
              if (window.__whaleAndroidRealNameOnly) return;
              window.__whaleAndroidRealNameOnly = true;
              var message = $message;
              var isRealNameUrl = function(url) {
                url = String(url || '').toLowerCase();
                return url.indexOf('site_login.php') >= 0 ||
                  url.indexOf('real_name') >= 0 ||
                  url.indexOf('realname') >= 0 ||
                  url.indexOf('is_real') >= 0;
              };
              var oldOpenExternal = window.openExternal;
              window.openExternal = function(url) {
                if (isRealNameUrl(url)) {
                  alert(message);
                  return;
                }
                if (oldOpenExternal) return oldOpenExternal.apply(this, arguments);
              };
              var oldHandleStatusConfirm = window.handleStatusConfirm;
              window.handleStatusConfirm = function() {
                if (window.__statusAction === 'realname') {
                  var modal = document.getElementById('statusModal');
                  if (modal) modal.classList.remove('show');
                  window.__statusAction = null;
                  return;
                }
                if (oldHandleStatusConfirm) return oldHandleStatusConfirm.apply(this, arguments);
              };
              window.showRealNameModal = function() {
                if (window.clearPayTimer) window.clearPayTimer();
                if (window.closePayModal) window.closePayModal();
                window.__statusAction = 'realname';
                var statusModal = document.getElementById('statusModal');
                if (statusModal) {
                  var title = document.getElementById('statusTitle');
                  var text = document.getElementById('statusMessage');
                  var icon = document.getElementById('statusIcon');
                  var cancel = document.getElementById('statusCancelBtn');
                  var confirm = document.getElementById('statusConfirmBtn');
                  if (title) title.textContent = '实名认证提示';
                  if (text) text.textContent = message;
                  if (icon) {
                    icon.textContent = '!';
                    icon.className = 'status-icon error';
                  }
                  if (cancel) cancel.style.display = 'none';
                  if (confirm) confirm.textContent = '确定';
                  statusModal.classList.add('show');
                  return;
                }
                var realModal = document.getElementById('realNameModal');
                if (realModal) {
                  var secondary = realModal.querySelector('.real-btn.secondary');
                  var primary = realModal.querySelector('.real-btn:not(.secondary)');
                  if (secondary) secondary.style.display = 'none';
                  if (primary) {
                    primary.textContent = '确定';
                    primary.onclick = function() {
                      realModal.classList.remove('show');
                    };
                  }
                  realModal.classList.add('show');
                  return;
                }
                alert(message);
              };
              window.openRealNamePage = function() {
                var modal = document.getElementById('realNameModal');
                if (modal) modal.classList.remove('show');
                alert(message);
              };
            })();
        """.trimIndent()
        // The null callback discards the script's return value; the wrappers install even when the
        // page defines none of the original functions.
        binding.webView.evaluateJavascript(script, null)
    }

    /**
     * PayTask.payV2 blocks until the Alipay flow ends, so it runs on a new thread, and the result
     * is posted back with runOnUiThread because dispatchPayResult touches the WebView.
     */
    private fun payAlipay(orderInfo: String) {
        if (orderInfo.isBlank()) {
            dispatchPayResult("alipay", false, "支付宝订单参数为空")
            return
        }
        Thread {
            val result = runCatching {
                // The order string may come HTML-escaped from the page, so "&amp;" is turned back
                // into "&" before signing is checked.
                PayTask(this).payV2(orderInfo.replace("&amp;", "&"), true)
            }
            val resultMap = result.getOrNull()
            val resultStatus = resultMap?.get("resultStatus").orEmpty()
            // Only resultStatus 9000 is a success and 6001 is a user cancel. For any other status
            // the SDK memo is used, then the exception message, then the status code. For example,
            // a thrown exception leaves the map null and the status empty, so its message is
            // shown.
            val success = resultStatus == "9000"
            val message = when (resultStatus) {
                "9000" -> "支付宝支付完成"
                "6001" -> "支付宝支付已取消"
                else -> resultMap?.get("memo").orEmpty().ifBlank {
                    result.exceptionOrNull()?.message ?: "支付宝支付失败：$resultStatus"
                }
            }
            runOnUiThread { dispatchPayResult("alipay", success, message) }
        }.start()
    }

    /**
     * Each field accepts a snake_case or a camelCase key, and the first non-blank value wins.
     */
    private fun payWechat(params: JsonObject) {
        val appId = params.jsonString("appid", "appId")
        if (appId.isBlank()) {
            dispatchPayResult("wechat", false, "微信支付参数为空")
            return
        }
        // Saved to the private pay_prefs store under wx_app_id before any check below, so it is
        // written even when the payment then fails.
        getSharedPreferences("pay_prefs", Context.MODE_PRIVATE)
            .edit()
            .putString("wx_app_id", appId)
            .apply()

        val api = WXAPIFactory.createWXAPI(this, appId, true)
        api.registerApp(appId)
        if (!api.isWXAppInstalled) {
            dispatchPayResult("wechat", false, "未安装微信")
            return
        }

        val req = PayReq().apply {
            this.appId = appId
            partnerId = params.jsonString("partnerid", "partnerId")
            prepayId = params.jsonString("prepayid", "prepayId")
            // A blank package value falls back to Sign=WXPay.
            packageValue = params.jsonString("package", "packageValue").ifBlank { "Sign=WXPay" }
            nonceStr = params.jsonString("noncestr", "nonceStr")
            timeStamp = params.jsonString("timestamp", "timeStamp")
            sign = params.jsonString("sign")
        }
        // checkArgs validates the request locally; an incomplete request is reported without
        // opening WeChat.
        if (!req.checkArgs()) {
            dispatchPayResult("wechat", false, "微信支付参数不完整")
            return
        }
        // True only means the request was handed to WeChat; the payment outcome arrives later
        // through wxPayReceiver.
        val sent = api.sendReq(req)
        if (!sent) dispatchPayResult("wechat", false, "微信支付拉起失败")
    }

    /**
     * Returns the first non-blank value among the given keys, in order, or an empty string. A JSON
     * null counts as missing, so {"appid": null, "appId": "x"} yields "x". asString throws for an
     * object or array value, and the bridge's catch reports that throw as a parse failure.
     */
    private fun JsonObject.jsonString(vararg names: String): String {
        for (name in names) {
            val value = get(name)?.takeIf { !it.isJsonNull }?.asString.orEmpty()
            if (value.isNotBlank()) return value
        }
        return ""
    }

    /**
     * Shows the message natively, then calls window.__whaleAndroidPayResult only if the page
     * defines it. Each argument goes through Gson, so it arrives as a JavaScript string or boolean
     * literal. Must run on the UI thread because it touches the WebView.
     */
    private fun dispatchPayResult(method: String, success: Boolean, message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        val script = "window.__whaleAndroidPayResult && " +
            "window.__whaleAndroidPayResult(${gson.toJson(method)},${gson.toJson(success)},${gson.toJson(message)});"
        binding.webView.evaluateJavascript(script, null)
    }

    /**
     * Steps back through the WebView history first and closes only when there is none; the
     * on-screen back button and the system back key share this path.
     */
    private fun goBackOrClose() {
        if (binding.webView.canGoBack()) {
            binding.webView.goBack()
        } else {
            finish()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        goBackOrClose()
    }

    /**
     * The receiver is removed before teardown; loading is stopped before destroy, after which the
     * WebView must not be used.
     */
    override fun onDestroy() {
        if (wxReceiverRegistered) {
            unregisterReceiver(wxPayReceiver)
        }
        binding.webView.stopLoading()
        binding.webView.destroy()
        super.onDestroy()
    }

    inner class PaymentBridge {
        @JavascriptInterface
        fun pay(method: String, payload: String) {
            runOnUiThread {
                // The origin check runs on the UI thread because the WebView's URL is read there;
                // a call from another origin is dropped with no result sent to the page.
                if (!isOnPayPageOrigin()) return@runOnUiThread
                try {
                    // A payload that is not a JSON object throws, and an empty payload parses to
                    // null, which the later !! or member access turns into an exception; both land
                    // in the catch below.
                    val json = gson.fromJson(payload, JsonObject::class.java)
                    when (method) {
                        "alipay" -> payAlipay(json!!.jsonString("order_info", "orderInfo"))
                        "wechat" -> {
                            // WeChat parameters may be nested under sdk_params or sent at the top
                            // level of the payload.
                            val sdkParams = json.getAsJsonObject("sdk_params") ?: json
                            payWechat(sdkParams!!)
                        }
                        else -> dispatchPayResult(method, false, "未知支付方式")
                    }
                } catch (e: Exception) {
                    // Any exception thrown synchronously here, including from payWechat, is
                    // reported to the page as a failure for the requested method.
                    dispatchPayResult(method, false, "支付参数解析失败：${e.message}")
                }
            }
        }

        @JavascriptInterface
        fun onPurchaseFinished(success: Boolean) {
            runOnUiThread {
                if (!isOnPayPageOrigin()) return@runOnUiThread
                setResult(if (success) RESULT_OK else RESULT_CANCELED,
                    Intent().putExtra(EXTRA_PURCHASE_SUCCESS, success))
                finish()
            }
        }
    }

    /**
     * EXTRA_WX_ERR_CODE and EXTRA_WX_ERR_STR are the extras read from a WX_PAY_RESULT_ACTION
     * broadcast, so whatever sends that broadcast must use these same names.
     */
    companion object {
        const val EXTRA_TOKEN = "token"
        const val EXTRA_MODE = "mode"
        const val EXTRA_PURCHASE_SUCCESS = "purchase_success"
        const val EXTRA_WX_ERR_CODE = "err_code"
        const val EXTRA_WX_ERR_STR = "err_str"
        const val MODE_BUY = "buy"
        const val MODE_RENEW = "renew"
        const val WX_PAY_RESULT_ACTION = "com.dalvovan.feiyu.WX_PAY_RESULT"

        private const val REAL_NAME_PROMPT = "政策原因需实名才可使用，您还未实名，请先完成实名认证。"
    }
}
