/*
 * Shows the signed-in account's device count and plan expiry. It first shows the values stored in
 * the "login_prefs" shared preferences, then replaces them with values fetched from the accounts
 * API. onCreate renders the stored values and calls refreshAccountInfo, which reads the stored
 * token, fetches the plan on the IO dispatcher, writes the expiry and device count back to the
 * preferences, and renders again. Both paths end in showInfo, which formats the expiry and
 * restarts a once-per-second countdown. Each new countdown cancels the previous one, and the scope
 * is cancelled in onDestroy.
 */
package net.ip12345.whalevpn.activity

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.ip12345.whalevpn.AppConfig
import net.ip12345.whalevpn.databinding.ActivityAccountInfoBinding

class AccountInfoActivity : AppCompatActivity() {

    lateinit var binding: ActivityAccountInfoBinding
    /**
     * The Main dispatcher lets coroutines update views directly, and SupervisorJob stops one
     * failed child from cancelling the scope or its other children.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Holds the running countdown so that startCountdown can cancel it before launching another.
     */
    private var countdownJob: Job? = null

    data class PlanInfo(val deviceCount: Int, val expireAt: String)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAccountInfoBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnBack.setOnClickListener { finish() }
        binding.btnRefresh.setOnClickListener { refreshAccountInfo() }

        /**
         * Renders the stored values at once, so the screen has content while the network request
         * runs.
         */
        showCachedInfo("正在加载账号信息...")
        refreshAccountInfo()
    }

    private fun refreshAccountInfo() {
        val prefs = getSharedPreferences("login_prefs", Context.MODE_PRIVATE)
        val token = prefs.getString("login_token", "") ?: ""
        // With no stored token, no request is made and only the stored values are shown.
        if (token.isBlank()) {
            showCachedInfo("登录已过期，请重新登录")
            return
        }

        binding.progressBar.visibility = View.VISIBLE
        // Disabling the button stops overlapping refreshes, and the finally block re-enables it on
        // both success and failure.
        binding.btnRefresh.isEnabled = false
        binding.tvStatus.text = "正在刷新账号信息..."

        scope.launch {
            try {
                val info = withContext(Dispatchers.IO) { fetchLatestPlan(token) }
                // Storing the fresh plan means a later failed refresh falls back to these newer
                // values.
                prefs.edit()
                    .putString("current_expire_at", info.expireAt)
                    .putInt("current_device_count", info.deviceCount)
                    .apply()

                val username = prefs.getString("current_user", "") ?: ""
                showInfo(
                    username = username,
                    deviceCount = info.deviceCount,
                    expireAt = info.expireAt,
                    status = "已更新到最新信息"
                )
            } catch (e: Exception) {
                // Network, parse and server errors, including the IllegalStateException from
                // fetchLatestPlan, all land here, and the exception's message is not shown.
                showCachedInfo("刷新失败，已显示本地缓存信息")
            } finally {
                binding.progressBar.visibility = View.GONE
                binding.btnRefresh.isEnabled = true
            }
        }
    }

    private fun fetchLatestPlan(token: String): PlanInfo {
        // This is a blocking read, so it must run off the main thread, which the
        // withContext(Dispatchers.IO) caller provides.
        val responseText = URL("${AppConfig.ACCOUNTS_API_URL}?token=${URLEncoder.encode(token, "UTF-8")}")
            .readBytes().toString(Charsets.UTF_8)
        val root = Gson().fromJson(responseText, JsonObject::class.java)

        // The code is taken from "code", then "status", then 0, so a body with neither field fails
        // the check. For example, {"status":200} passes.
        val statusCode = root.get("code")?.asInt ?: root.get("status")?.asInt ?: 0
        if (statusCode != 200) {
            val message = root.get("message")?.asString ?: root.get("info")?.asString ?: "获取账号信息失败"
            throw IllegalStateException(message)
        }

        val data = root.getAsJsonObject("data") ?: throw IllegalStateException("账号信息为空")
        // A missing, null or non-object "sk5_plan" throws, which makes the caller fall back to the
        // stored values.
        val plan = data.get("sk5_plan")
            ?.takeIf { it.isJsonObject }
            ?.asJsonObject
            ?: throw IllegalStateException("套餐信息为空")

        // A missing or JSON-null field becomes 0 or an empty string, and an empty expiry later
        // renders as having no plan.
        val deviceCount = plan.get("device_count")?.takeUnless { it.isJsonNull }?.asInt ?: 0
        val expireAt = plan.get("expire_at")?.takeUnless { it.isJsonNull }?.asString.orEmpty()
        return PlanInfo(deviceCount, expireAt)
    }

    private fun showCachedInfo(status: String) {
        val prefs = getSharedPreferences("login_prefs", Context.MODE_PRIVATE)
        val username = prefs.getString("current_user", "") ?: ""
        val deviceCount = prefs.getInt("current_device_count", 0)
        val expireAt = prefs.getString("current_expire_at", "") ?: ""
        showInfo(username, deviceCount, expireAt, status)
    }

    private fun showInfo(username: String, deviceCount: Int, expireAt: String, status: String) {
        val expireInfo = formatExpireInfo(expireAt)
        binding.tvStatus.text = status
        binding.tvUsername.text = "账号：" + username.ifBlank { "-" }
        binding.tvDeviceCount.text = "设备数：$deviceCount"
        binding.tvExpireAt.text = "到期时间：" + expireInfo.first
        binding.tvRemainTime.text = "剩余时间：" + expireInfo.second
        startCountdown(expireAt)
    }

    private fun startCountdown(expireAt: String) {
        // Without this cancel, each showInfo call would stack another update loop on the same
        // view.
        countdownJob?.cancel()
        val expireDate = parseExpireDate(expireAt)
        if (expireDate == null) {
            binding.tvRemainTime.text = "剩余时间：-"
            return
        }

        // The loop runs until it is cancelled, so after expiry it keeps showing the expired text
        // every second.
        countdownJob = scope.launch {
            while (true) {
                binding.tvRemainTime.text = "剩余时间：" + formatRemainTime(expireDate)
                delay(1000)
            }
        }
    }

    private fun formatExpireInfo(expireAt: String): Pair<String, String> {
        // An empty or unparseable expiry gives the no-plan text and "-" for the remaining time.
        val expireDate = parseExpireDate(expireAt)
            ?: return Pair("套餐已到期或暂无可用套餐", "-")

        val displayTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            .format(expireDate)
        return Pair(displayTime, formatRemainTime(expireDate))
    }

    private fun formatRemainTime(expireDate: Date): String {
        val remainingMillis = expireDate.time - System.currentTimeMillis()
        // Zero counts as expired, so the exact expiry instant already shows the expired text.
        if (remainingMillis <= 0) return "已到期"

        // Worked example: 90061000 ms is 90061 s, which gives 1 day, then 3661 s gives 1 hour, 61
        // s gives 1 minute and 1 second remains, so the result is "1天 01:01:01".
        val totalSeconds = remainingMillis / 1000
        val days = totalSeconds / 86400
        val hours = (totalSeconds % 86400) / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60
        return "${days}天 ${hours.toString().padStart(2, '0')}:${minutes.toString().padStart(2, '0')}:${seconds.toString().padStart(2, '0')}"
    }

    private fun parseExpireDate(expireAt: String): Date? {
        val raw = expireAt.trim()
        if (raw.isEmpty()) return null

        // Numeric values are Unix timestamps in seconds
        raw.toLongOrNull()?.let { seconds ->
            return Date(seconds * 1000)
        }

        // Patterns are tried in order and the first to parse wins. SimpleDateFormat.parse may stop
        // before the end of the text, so the date-only pattern is tried last. All parsing uses the
        // device's default time zone.
        val patterns = listOf(
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd"
        )
        for (pattern in patterns) {
            try {
                // A failed parse throws ParseException, which is caught so the next pattern is
                // tried.
                SimpleDateFormat(pattern, Locale.getDefault()).parse(raw)?.let { return it }
            } catch (_: Exception) {
            }
        }
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the countdown and any pending refresh so that they no longer touch the views after
        // destruction.
        countdownJob?.cancel()
        scope.cancel()
    }
}
