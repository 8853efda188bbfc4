/*
 * Runs the screen that connects, switches and monitors a VPN tunnel by picking a server node,
 * fetching encrypted credentials for it and starting the VPN service. Line data from Sk5HomeData
 * is kept raw in rawNodesJson for node picking, and a grouped form in cachedAreas is used only to
 * auto-select a first area. A connect goes connectVPN, then a credential coroutine on IO that
 * writes host, user and session values into the default shared preferences, then the VPN
 * permission check, then startVpnService. Progress comes back only through preference keys
 * (ROOT_STATE, CONNECTION_STEP, ERROR_MESSAGE, exit-IP keys), which the listener from onCreate
 * turns into UI updates, auto-failover or prompts. The flags isConnecting, isConnected,
 * isSwitchingIp, isCancelling and userDisconnected are shared by click handlers, that listener and
 * coroutines on the main-thread scope, so they must be set before each disconnect or connect call
 * that depends on them.
 */
package net.ip12345.whalevpn.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import net.ip12345.whalevpn.databinding.ActivityConnectionBinding
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import kotlinx.coroutines.launch
import net.ip12345.whalevpn.R
import net.ip12345.whalevpn.Sk5HomeData
import android.net.Uri
import android.widget.TextView
import net.ip12345.whalevpn.AppConfig
import net.ip12345.whalevpn.preference.OscPrefKey
import net.ip12345.whalevpn.preference.accessor.getBooleanPrefValue
import net.ip12345.whalevpn.preference.accessor.getIntPrefValue
import net.ip12345.whalevpn.preference.accessor.resetReconnectionLife
import net.ip12345.whalevpn.service.ACTION_VPN_DISCONNECT
import net.ip12345.whalevpn.service.Sk5VpnService
import com.google.gson.Gson
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.delay
import android.net.VpnService
import android.view.View
import android.view.animation.AnimationUtils
import net.ip12345.whalevpn.preference.accessor.setIntPrefValue
import net.ip12345.whalevpn.preference.accessor.setStringPrefValue
import net.ip12345.whalevpn.service.ACTION_VPN_CONNECT
import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.KeyPairGenerator
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import java.net.InetAddress
import kotlinx.coroutines.cancel

/**
 * Must be created through onCreate before any other member runs, because binding, both preference
 * stores, the listener and the three result launchers are lateinit and only set there.
 */
class ConnectionActivity : AppCompatActivity() {

    /**
     * The EXTRA_ keys are the intent extras this screen reads at start; the PREF_SK5_ keys name
     * values written into the default preferences during a connect and read back by the change
     * listener.
     */
    companion object {
        const val EXTRA_TYPE = "extra_type"
        const val EXTRA_ACCOUNT = "extra_account"
        const val EXTRA_PASSWORD = "extra_password"
        const val EXTRA_EXPIRE_AT = "extra_expire_at"
        const val EXTRA_REFRESH_LOGIN_ACCOUNT = "extra_refresh_login_account"
        /**
         * While false, showConnectDebugDialog still stores the detail text under
         * PREF_SK5_DEBUG_ERROR but returns before building any dialog.
         */
        private const val SHOW_CONNECT_DEBUG_DIALOG = false
        const val PREF_SK5_NODE_ID = "sk5_node_id"
        const val PREF_SK5_NODE_HOST = "sk5_node_host"
        const val PREF_SK5_SESSION_ID = "sk5_session_id"
        const val PREF_SK5_HEARTBEAT_INTERVAL = "sk5_heartbeat_interval"
        const val PREF_SK5_EXIT_IP = "sk5_exit_ip"
        const val PREF_SK5_EXIT_LOCATION = "sk5_exit_location"
        const val PREF_SK5_EXIT_STATUS = "sk5_exit_status"
        const val PREF_SK5_CLIENT_ID = "sk5_client_id"
        private const val PREF_SK5_INSTALL_ID = "sk5_install_id"
        const val PREF_SK5_DEBUG_ERROR = "sk5_debug_error"
        /**
         * readDebugLogTail keeps only this many characters from the end of the log, so a long log
         * contributes its newest 12,000 characters to a debug report.
         */
        private const val DEBUG_LOG_TAIL_CHARS = 12_000
        private const val DEVICE_BUSY_MESSAGE = "您有设备占线中，请等待90秒后再试。"
        /**
         * Indexed by the CONNECTION_STEP preference value; slot 0 is empty so step 0 shows
         * nothing, and getStepText returns an empty string for any step outside 0..12.
         */
        private val STEP_TEXTS = arrayOf(
            "",
            "连接终端...",
            "正在握手...",
            "启动管理器...",
            "创建隧道...",
            "认证线路...",
            "准备代理...",
            "身份验证...",
            "发送连接...",
            "建立会话...",
            "初始化IP...",
            "启动转发...",
            "监控连接...",
        )
        /**
         * Keys in the default preferences that the credential coroutine fills for the tunnel:
         * host, user name, password, SSL port and the auth protocol set.
         */
        private const val KEY_HOSTNAME = "HOME_HOSTNAME"
        private const val KEY_USERNAME = "HOME_USERNAME"
        private const val KEY_PASSWORD = "HOME_PASSWORD"
        private const val KEY_SSL_PORT = "SSL_PORT"
        private const val KEY_AUTH_PROTOCOLS = "PPP_AUTH_PROTOCOLS"
        /**
         * Kept in the login_prefs store, not the VPN store; written by account refresh, by line
         * loading and by a credential reply that carries a plan expiry.
         */
        private const val KEY_CURRENT_EXPIRE_AT = "current_expire_at"
    }

    // 状态
    internal var isConnected = false
    /**
     * True from connectVPN until ROOT_STATE or an error arrives; the connect button ignores clicks
     * while it is set, and failover only starts from a message when it was true.
     */
    internal var isConnecting = false
    private var isCancelling = false
    /**
     * Set while a deliberate disconnect-and-reconnect is under way, so the ROOT_STATE=false that
     * the old tunnel produces is not shown as a failure.
     */
    private var isSwitchingIp = false          // 自动切换线路中
    /**
     * The running credential request; it is cancelled before each new connect and on user cancel,
     * so a late reply cannot start the service after the user stopped.
     */
    private var credentialJob: Job? = null
    /**
     * The 10-second connect timeout started by startVpnService; cancelled on success, failure,
     * cancel and destroy.
     */
    private var failoverJob: Job? = null
    private var exitIpInfoJob: Job? = null
    /**
     * A SupervisorJob keeps one failed child from cancelling the others; onDestroy cancels the
     * whole scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    private lateinit var binding: ActivityConnectionBinding
    private lateinit var vpnPrefs: SharedPreferences
    private lateinit var prefs: SharedPreferences
    /**
     * The line list as the server returned it; every node pick for connect, switch and failover
     * reads this object, never cachedAreas.
     */
    private var rawNodesJson: JsonObject? = null

    /**
     * The grouped, display-shaped form produced by normalizeSk5Nodes; showPreloadedArea uses it to
     * auto-select a first area.
     */
    private var cachedAreas: JsonArray? = null
    /**
     * Once true (area screen opened or any connect started), refreshLoginAccount stops overwriting
     * the stored account and the selected type.
     */
    private var initialSelectionChanged = false
    private var userDisconnected = false
    private var realNamePromptShowing = false
    /**
     * Copied from selectedNodeId when ROOT_STATE turns true, because that preference carries only
     * a boolean; 0 means nothing is connected and it is then never excluded from picks.
     */
    private var currentConnectedNodeId = 0
    private var pendingExitIpInfoResponse: String? = null
    private lateinit var connectionListener: SharedPreferences.OnSharedPreferenceChangeListener

    private lateinit var areaSelectionLauncher: ActivityResultLauncher<Intent>
    private lateinit var purchaseLauncher: ActivityResultLauncher<Intent>
    private lateinit var vpnPreparationLauncher: ActivityResultLauncher<Intent>

    // 选择信息
    private var selectedType = ""
    private var selectedNodeId = 0
    private var selectedAreaName: String? = null
    private var selectedAreaAddress: String? = null
    private var selectedAreaPort: String? = null
    private var selectedAreaCityName: String? = null  // 城市名
    private var selectedNationwideRandom = true
    private var planUpdated = false
    /**
     * Tells connectVPN that the caller has already applied a node, so it skips
     * prepareSelectedAreaForConnect once; connectVPN clears it on entry.
     */
    private var areaPreparedForNextConnect = false
    /**
     * Node ids tried in the current failover chain; they form the exclude set of pickFailoverArea,
     * and the set is cleared on success and at each manual switch.
     */
    private val attemptedNodeIds = mutableSetOf<Int>()

    /**
     * One queue of shuffled candidates per scope key, such as "nationwide:3" or "city:1:<city>",
     * so picks cycle through a pool before repeating; cleared when cachedAreas is rebuilt.
     */
    private val randomQueues = linkedMapOf<String, MutableList<JsonObject>>()

    /**
     * Node ids that reached ROOT_STATE=true, newest first and at most five; pickFairRawNodeArea
     * skips them while other candidates remain.
     */
    private val recentRandomNodeIds = ArrayDeque<Int>()

    private var currentConnectedCityName: String = ""

    private var lastConnectDebugDialogText: String = ""

    /**
     * Maps server line names to display names; for example, a name made of a region plus "混合2"
     * becomes that region plus "随机B", since 混合 becomes 随机 and the trailing 2 becomes B.
     */
    private fun transformAreaName(name: String): String {
        var r = name
        r = r.replace("混合", "随机")
        r = r.replace("大宽带", "自营")
        r = r.replace("大带宽", "自营")
        r = r.replace("大宽度", "自营")
        // A trailing digit 1..9 becomes the letter A..I
        r = r.replace(Regex("(\\d)$")) {
            val n = it.value.toIntOrNull() ?: 0
            if (n in 1..9) ('A' + n - 1).toString() else it.value
        }
        return r
    }

    /**
     * Prefers the app-specific external files directory and falls back to internal storage when
     * that is unavailable (null).
     */
    private fun debugLogFile(): File {
        val dir = getExternalFilesDir(null) ?: filesDir
        return File(dir, "whale_android_connect.log")
    }

    /**
     * Overwrites the file, so each connect or switch click starts a log covering just that
     * attempt; a failed write is ignored and the following debugLog appends to whatever exists.
     */
    private fun resetDebugLog(reason: String) {
        val file = debugLogFile()
        runCatching {
            file.parentFile?.mkdirs()
            file.writeText("Whale Android connect log\nreason=$reason\npath=${file.absolutePath}\n", Charsets.UTF_8)
        }
        debugLog("log reset")
    }

    /**
     * Each call opens the file in append mode and closes it; runCatching keeps any I/O failure
     * from reaching the connect flow.
     */
    private fun debugLog(message: String, throwable: Throwable? = null) {
        runCatching {
            val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(Date())
            FileWriter(debugLogFile(), true).use { writer ->
                writer.appendLine("[$timestamp] $message")
                if (throwable != null) writer.appendLine(throwable.stackTraceToString())
            }
        }
    }

    private fun copyConnectDebugText(text: String) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("connect debug error", text))
        Toast.makeText(this, "错误信息已复制", Toast.LENGTH_SHORT).show()
    }

    /**
     * Builds a key=value snapshot of the selection, the tunnel values in preferences and all five
     * state flags, then the stack trace and the log tail when present; the result is stored and
     * optionally shown by showConnectDebugDialog.
     */
    private fun buildActivityDebugError(stage: String, userMessage: String, throwable: Throwable? = null): String {
        val logFile = debugLogFile()
        val sb = StringBuilder()
        sb.appendLine("time=${SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(Date())}")
        sb.appendLine("source=ConnectionActivity")
        sb.appendLine("stage=$stage")
        sb.appendLine("userMessage=$userMessage")
        sb.appendLine("appVersion=${AppConfig.APP_VERSION}")
        sb.appendLine("android=${Build.VERSION.RELEASE} sdk=${Build.VERSION.SDK_INT}")
        sb.appendLine("device=${Build.MANUFACTURER} ${Build.MODEL}")
        sb.appendLine("selectedType=$selectedType")
        sb.appendLine("selectedNodeId=$selectedNodeId")
        sb.appendLine("selectedAreaName=${selectedAreaName ?: ""}")
        sb.appendLine("selectedAreaHost=${selectedAreaAddress ?: ""}:${selectedAreaPort ?: ""}")
        sb.appendLine("vpnHost=${vpnPrefs.getString(KEY_HOSTNAME, "") ?: ""}:${vpnPrefs.getString(KEY_SSL_PORT, "") ?: ""}")
        sb.appendLine("connectionStep=${vpnPrefs.getInt("CONNECTION_STEP", 0)}")
        sb.appendLine("rootState=${vpnPrefs.getBoolean("ROOT_STATE", false)}")
        sb.appendLine("homeConnector=${vpnPrefs.getBoolean("HOME_CONNECTOR", false)}")
        sb.appendLine("isConnecting=$isConnecting isConnected=$isConnected isSwitchingIp=$isSwitchingIp isCancelling=$isCancelling userDisconnected=$userDisconnected")
        sb.appendLine("lastError=${vpnPrefs.getString("ERROR_MESSAGE", "") ?: ""}")
        sb.appendLine("logPath=${logFile.absolutePath}")
        if (throwable != null) {
            sb.appendLine()
            sb.appendLine("Throwable:")
            sb.appendLine(throwable.stackTraceToString())
        }
        val tail = readDebugLogTail().takeIf { it.isNotBlank() }
        if (tail != null) {
            sb.appendLine()
            sb.appendLine("Log tail:")
            sb.append(tail)
        }
        return sb.toString()
    }

    /**
     * Reads the whole file and keeps the last DEBUG_LOG_TAIL_CHARS characters; a missing or
     * unreadable file yields an empty string, which buildActivityDebugError then omits.
     */
    private fun readDebugLogTail(): String {
        return runCatching {
            val text = debugLogFile().readText(Charsets.UTF_8)
            if (text.length > DEBUG_LOG_TAIL_CHARS) text.takeLast(DEBUG_LOG_TAIL_CHARS) else text
        }.getOrDefault("")
    }

    /**
     * The preference listener is registered before setupUI and the loads start, so no state write
     * from a connect can be missed; the three result launchers are registered here because the
     * Activity Result API requires registration before the activity starts.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityConnectionBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.versionText.text = "版本号：${AppConfig.APP_VERSION}"

        prefs = getSharedPreferences("login_prefs", MODE_PRIVATE)
        vpnPrefs = PreferenceManager.getDefaultSharedPreferences(this)
        // Reacts to values written into the default preferences; every branch re-reads the
        // preference itself, so the value present at handling time wins.
        connectionListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            when (key) {
                "ROOT_STATE" -> {
                    // A true ROOT_STATE means the tunnel is up: all transient flags are cleared,
                    // the selected node becomes the connected node, and the exit-IP lookup starts.
                    val connected = vpnPrefs.getBoolean("ROOT_STATE", false)
                    debugLog("pref ROOT_STATE=$connected isConnecting=$isConnecting selectedNodeId=$selectedNodeId")
                    runOnUiThread {
                        if (connected) {
                            isConnecting = false
                            isConnected = true
                            isCancelling = false
                            isSwitchingIp = false
                            userDisconnected = false
                            currentConnectedNodeId = selectedNodeId
                            currentConnectedCityName = selectedAreaCityName ?: ""
                            // Recording the node makes the next fair pick prefer other nodes.
                            rememberRandomNode(currentConnectedNodeId)
                            cancelFailoverWatch()
                            attemptedNodeIds.clear()
                            updateConnectionUI()
                            fetchIpInfo()
                            // 连接成功，重置复连计时
                            resetReconnectionLife(vpnPrefs)
                        } else {
                            // The flags are snapshotted before being cleared, because the message
                            // chosen below depends on what was happening when the tunnel dropped.
                            val wasConnecting = isConnecting
                            val wasConnected = isConnected
                            val wasCancelling = isCancelling
                            val wasSwitchingIp = isSwitchingIp
                            isConnecting = false
                            isConnected = false
                            isCancelling = false
                            currentConnectedNodeId = 0
                            currentConnectedCityName = ""
                            resetConnectionUI()

                            // 检查是否有错误信息
                            val errorMsg = vpnPrefs.getString("ERROR_MESSAGE", "") ?: ""
                            // An error text takes precedence over every other disconnect reason;
                            // real-name errors prompt, errors during a connect that are not
                            // real-name, device-busy or plan/expiry errors fail over, and the rest
                            // are shown.
                            if (errorMsg.isNotEmpty()) {
                                binding.tvIpInfo.text = errorMsg
                                binding.tvIpInfo.setTextColor(getColor(android.R.color.holo_red_dark))
                                isSwitchingIp = false
                                if (isRealNameMessage(errorMsg)) {
                                    cancelFailoverWatch()
                                    showRealNamePrompt()
                                } else if (wasConnecting && shouldFailoverForMessage(errorMsg)) {
                                    // Restores the switching flag that was cleared just above, so
                                    // the failover keeps suppressing the old tunnel's disconnect
                                    // message.
                                    isSwitchingIp = wasSwitchingIp
                                    tryAutoFailover(errorMsg)
                                } else {
                                    Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show()
                                    showConnectDebugDialog(errorMsg)
                                }
                            } else if (wasCancelling) {
                                isSwitchingIp = false
                                Toast.makeText(this, "VPN 已断开", Toast.LENGTH_SHORT).show()
                            } else if (userDisconnected) {
                                isSwitchingIp = false
                                Toast.makeText(this, "VPN 已断开", Toast.LENGTH_SHORT).show()
                            } else if (wasSwitchingIp) {
                                debugLog("suppress transient disconnect during switch")
                            } else if (wasConnecting) {
                                Toast.makeText(this, "连接失败", Toast.LENGTH_SHORT).show()
                            } else if (wasConnected) {
                                Toast.makeText(this, "VPN 已断开", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
                "CONNECTION_STEP" -> {
                    // 连接过程中显示服务写入的当前步骤
                    val step = vpnPrefs.getInt("CONNECTION_STEP", 0)
                    runOnUiThread {
                        if (isConnecting && step > 0) binding.tvIpInfo.text = getStepText(step)
                    }
                }
                // Any change to the exit IP, location or status is redrawn from preferences,
                // including the write made by rememberExitInfoFromResponse.
                PREF_SK5_EXIT_IP, PREF_SK5_EXIT_LOCATION, PREF_SK5_EXIT_STATUS -> {
                    runOnUiThread {
                        showHeartbeatExitInfoIfAvailable()
                    }
                }
                "ERROR_MESSAGE" -> {
                    val errorMsg = vpnPrefs.getString("ERROR_MESSAGE", "") ?: ""
                    if (errorMsg.isNotEmpty()) {
                        debugLog("pref ERROR_MESSAGE=$errorMsg")
                        runOnUiThread {
                            binding.tvIpInfo.text = errorMsg
                            binding.tvIpInfo.setTextColor(getColor(android.R.color.holo_red_dark))
                            binding.tvConnectionStatus.text = "未连接"
                            binding.tvConnectionStatus.setTextColor(getColor(R.color.disconnected))
                            binding.statusDot.setBackgroundResource(R.drawable.bg_status_dot)
                            binding.btnConnect.text = "一键换IP"
                            binding.btnConnect.setBackgroundResource(R.drawable.bg_connect_button_new)
                            binding.logoImage.clearAnimation()
                            isConnected = false
                            if (isRealNameMessage(errorMsg)) {
                                cancelFailoverWatch()
                                isConnecting = false
                                showRealNamePrompt()
                            } else if (isConnecting && shouldFailoverForMessage(errorMsg)) {
                                tryAutoFailover(errorMsg)
                            } else {
                                isConnecting = false
                                showConnectDebugDialog(errorMsg)
                            }
                        }
                    }
                }
            }
        }
        vpnPrefs.registerOnSharedPreferenceChangeListener(connectionListener)

        // The intent extra wins, then the saved type, then "3"; "1" maps to IP type 2 and anything
        // else to IP type 1 (see currentIpType).
        selectedType = intent.getStringExtra(EXTRA_TYPE)
            ?: prefs.getString("type", "3")
            ?: "3"
        val passedAccount = intent.getStringExtra(EXTRA_ACCOUNT)
        val passedPassword = intent.getStringExtra(EXTRA_PASSWORD)
        val passedExpireAt = intent.getStringExtra(EXTRA_EXPIRE_AT)
        // Passed credentials are saved only when both account and password are non-empty; the
        // expiry is stored only when it is also given.
        if (!passedAccount.isNullOrEmpty() && !passedPassword.isNullOrEmpty()) {
            prefs.edit().apply {
                putString("current_user", passedAccount)
                putString("current_pass", passedPassword)
                putString("type", selectedType)
                if (!passedExpireAt.isNullOrEmpty()) {
                    putString(KEY_CURRENT_EXPIRE_AT, passedExpireAt)
                }
                apply()
            }
        }

        // Applies a choice from the area screen; a result without RESULT_OK or without a name, or
        // without an address for a non-nationwide pick, leaves the selection unchanged.
        areaSelectionLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == RESULT_OK) {
                val areaAddress = result.data?.getStringExtra(AreaActivity.RESULT_AREA_ADDRESS)
                val areaName = result.data?.getStringExtra(AreaActivity.RESULT_AREA_NAME)
                val areaPort = result.data?.getStringExtra(AreaActivity.RESULT_AREA_PORT)
                val areaNodeId = result.data?.getIntExtra(AreaActivity.RESULT_AREA_NODE_ID, 0) ?: 0
                // The default IP type follows the current type, so a result without this extra
                // keeps the type: "1" gives 2 and anything else gives 1.
                val areaIpType = result.data?.getIntExtra(AreaActivity.RESULT_AREA_IP_TYPE, if (selectedType == "1") 2 else 1) ?: 1
                val cityName = result.data?.getStringExtra(AreaActivity.RESULT_AREA_CITY_NAME)
                val isNationwideRandom = result.data?.getBooleanExtra(AreaActivity.RESULT_AREA_NATIONWIDE_RANDOM, false) == true
                if ((areaAddress != null || isNationwideRandom) && areaName != null) {
                    // The newest line data replaces the stored copy; when latest returns null the
                    // previous copy is kept.
                    rawNodesJson = Sk5HomeData.lines.latest(prefs.getString("login_token", "") ?: "")
                        ?: rawNodesJson
                    val normalizedCity = cityName?.takeIf { it.isNotBlank() }
                    // Nationwide random applies only when the result names no node and no city; a
                    // nationwide flag with node 12 is treated as a specific pick.
                    val useNationwideRandom = isNationwideRandom && areaNodeId <= 0 && normalizedCity == null
                    selectedAreaAddress = areaAddress
                    selectedAreaPort = areaPort
                    selectedAreaName = transformAreaName(areaName)
                    selectedAreaCityName = if (useNationwideRandom) "" else cityName
                    selectedNationwideRandom = useNationwideRandom
                    selectedNodeId = areaNodeId
                    // Inverse of currentIpType: IP type 2 stores type "1", any other stores "3",
                    // and the rebuild below regroups cachedAreas and clears the random queues for
                    // the new type.
                    selectedType = if (areaIpType == 2) "1" else "3"
                    rebuildCachedAreasForSelectedType()
                    prefs.edit().putString("type", selectedType).apply()
                    binding.tvSelectedArea.text = if (selectedNationwideRandom) "全国随机" else selectedAreaName
                    binding.tvSelectedArea.setTextColor(getColor(android.R.color.white))
                }
            }
        }

        // After the system VPN consent screen, the service starts only if a connect is still
        // pending and the user did not cancel while the dialog was open.
        vpnPreparationLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == RESULT_OK) {
                if (isConnecting && !userDisconnected) startVpnService()
            } else {
                Toast.makeText(this, "VPN权限被拒绝", Toast.LENGTH_SHORT).show()
            }
        }

        // The account is reloaded only when the purchase screen returns RESULT_OK and explicitly
        // reports success.
        purchaseLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            val success = result.data?.getBooleanExtra(Sk5RenewActivity.EXTRA_PURCHASE_SUCCESS, false) == true
            if (result.resultCode == RESULT_OK && success) {
                scope.launch { refreshLoginAccount() }
            }
        }

        setupUI()
        preloadAreas()
        scope.launch { OnCreateRefreshTask(this@ConnectionActivity)(this) }
        if (intent.getBooleanExtra(EXTRA_REFRESH_LOGIN_ACCOUNT, false)) {
            scope.launch { refreshLoginAccount() }
        }
    }

    /**
     * getOrElse maps any step outside the table, including negative values, to an empty string.
     */
    private fun getStepText(step: Int): String {
        return STEP_TEXTS.getOrElse(step) { "" }
    }

    /**
     * While connected the user must confirm, because leaving disconnects; otherwise the screen
     * simply closes.
     */
    private fun returnToAccountList() {
        if (isConnected) {
            AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("返回会断开连接，确定吗？")
                .setNegativeButton("取消", null)
                .setPositiveButton("确定") { _, _ -> disconnectAndOpenAccountList() }
                .show()
            return
        }
        openAccountList()
    }

    /**
     * Cancels the credential request and sets userDisconnected before sending the disconnect, so a
     * late ROOT_STATE=false is reported as a user disconnect.
     */
    private fun disconnectAndOpenAccountList() {
        credentialJob?.cancel()
        userDisconnected = true
        isConnecting = false
        isConnected = false
        isCancelling = false
        startService(Intent(this, Sk5VpnService::class.java).setAction(ACTION_VPN_DISCONNECT))
        openAccountList()
    }

    private fun openAccountList() {
        finish()
    }

    private fun openCustomerService() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.CUSTOMER_SERVICE_URL))
        runCatching {
            startActivity(intent)
        }.onFailure {
            Toast.makeText(this, "无法打开客服页面", Toast.LENGTH_SHORT).show()
        }
    }

    // ==================== UI 设置 ====================

    private fun setupUI() {
        binding.btnLogout.setOnClickListener { returnToAccountList() }
        binding.btnCustomerService.setOnClickListener { openCustomerService() }

        binding.layoutRenewal.contentDescription = "购买续费"
        (binding.layoutRenewal.getChildAt(1) as? TextView)?.text = "购买续费"

        binding.layoutSelectArea.setOnClickListener {
            initialSelectionChanged = true
            val intent = AreaActivity.createIntent(this, selectedType)
            areaSelectionLauncher.launch(intent)
        }

        // Clicks during a connect are ignored; when connected the button switches to another node,
        // otherwise it connects, which needs either an area address or nationwide random.
        binding.btnConnect.setOnClickListener {
            if (isConnecting) return@setOnClickListener
            // Each click starts a fresh log file tagged with whether it was a switch or a first
            // connect.
            resetDebugLog(if (isConnected) "switch_click" else "connect_click")
            debugLog(
                "button click isConnected=$isConnected selectedNodeId=$selectedNodeId selectedName=$selectedAreaName selectedCity=$selectedAreaCityName nationwide=$selectedNationwideRandom"
            )
            if (isConnected) switchIp()
            else {
                if (selectedAreaAddress == null && !selectedNationwideRandom) {
                    Toast.makeText(this, "请先选择地区", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                debugLog("start connectVPN")
                connectVPN()
            }
        }

        binding.btnDisconnect.setOnClickListener { cancelConnect() }

        binding.layoutAccountInfo.setOnClickListener {
            startActivity(Intent(this, AccountInfoActivity::class.java))
        }

        binding.layoutRenewal.setOnClickListener { openRenewalPage() }

        // 重连设置
        binding.switchReconnect.isChecked = getBooleanPrefValue(OscPrefKey.RECONNECTION_ENABLED, vpnPrefs)
        binding.etReconnectCount.setText(getIntPrefValue(OscPrefKey.RECONNECTION_COUNT, vpnPrefs).toString())
        binding.etReconnectSeconds.setText(getIntPrefValue(OscPrefKey.RECONNECTION_INTERVAL, vpnPrefs).toString())
        binding.switchReconnect.setOnCheckedChangeListener { _, checked ->
            vpnPrefs.edit().putBoolean("RECONNECTION_ENABLED", checked).apply()
        }
        binding.etReconnectCount.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                // Invalid input falls back to 3 and valid input is clamped to 1..10; for example
                // "0" is saved as 1, "25" as 10 and "abc" as 3, and the field is rewritten with
                // the saved value.
                val value = binding.etReconnectCount.text.toString().toIntOrNull()?.coerceIn(1, 10) ?: 3
                vpnPrefs.edit().putInt("RECONNECTION_COUNT", value).apply()
                binding.etReconnectCount.setText(value.toString())
            }
        }
        binding.etReconnectSeconds.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                // Same rule with range 3..60 and default 10; "2" is saved as 3 and an empty field
                // as 10.
                val value = binding.etReconnectSeconds.text.toString().toIntOrNull()?.coerceIn(3, 60) ?: 10
                vpnPrefs.edit().putInt("RECONNECTION_INTERVAL", value).apply()
                binding.etReconnectSeconds.setText(value.toString())
            }
        }
    }

    // ==================== VPN 连接 ====================

    private fun cancelConnect() {
        // The credential job is cancelled before the disconnect is sent, so a reply still in
        // flight cannot start the service afterwards; userDisconnected makes the later
        // ROOT_STATE=false a plain disconnect.
        credentialJob?.cancel()
        cancelFailoverWatch()
        userDisconnected = true
        isConnecting = false
        isCancelling = false
        isConnected = false
        isSwitchingIp = false
        areaPreparedForNextConnect = false
        currentConnectedNodeId = 0
        currentConnectedCityName = ""

        binding.logoImage.clearAnimation()
        binding.btnConnect.text = "一键换IP"
        binding.btnConnect.setBackgroundResource(R.drawable.bg_connect_button_new)
        binding.tvConnectionStatus.text = "未连接"
        binding.tvConnectionStatus.setTextColor(getColor(R.color.disconnected))
        binding.layoutSelectArea.isClickable = true
        binding.layoutSelectArea.isEnabled = true
        binding.tvSelectedArea.setTextColor(getColor(android.R.color.white))

        startService(Intent(this, Sk5VpnService::class.java).setAction(ACTION_VPN_DISCONNECT))
        Toast.makeText(this, "已断开连接", Toast.LENGTH_SHORT).show()
    }

    /**
     * Takes the plan expiry and device count from the line reply unless a more specific source
     * already set them (planUpdated); a blank expiry leaves both values untouched, and a missing
     * device count keeps the stored one.
     */
    private fun updatePlanExpireFromNodes(json: JsonObject) {
        if (planUpdated) return
        val data = json.get("data")?.takeIf { it.isJsonObject }?.asJsonObject
        val plan = data?.get("plan")?.takeIf { it.isJsonObject }?.asJsonObject
        val expireAt = plan?.get("expire_at")?.takeUnless { it.isJsonNull }?.asString
        if (expireAt.isNullOrBlank()) return
        val deviceCount = plan?.get("device_count")?.takeUnless { it.isJsonNull }?.asInt
            ?: prefs.getInt("current_device_count", 0)
        prefs.edit()
            .putString(KEY_CURRENT_EXPIRE_AT, expireAt)
            .putInt("current_device_count", deviceCount)
            .apply()
    }

    /**
     * Loads the account list for the saved token; the first entry with both account and password
     * supplies credentials and type unless the user has already chosen an area or connected.
     */
    private suspend fun refreshLoginAccount() {
        val token = prefs.getString("login_token", "") ?: ""
        try {
            val data = Sk5HomeData.accounts(token)
            // Ignore the response if the user logged in again meanwhile.
            if (token != prefs.getString("login_token", "")) return

            val plan = data.get("sk5_plan")?.takeIf { it.isJsonObject }?.asJsonObject
            val firstAccount = data.getAsJsonArray("accounts")
                ?.firstOrNull {
                    !jsonString(it.asJsonObject, "account").isNullOrBlank() &&
                        !jsonString(it.asJsonObject, "password").isNullOrBlank()
                }
                ?.asJsonObject
            // The account's own expiry wins; otherwise the plan's expiry, otherwise an empty
            // string.
            val expireAt = jsonString(firstAccount ?: JsonObject(), "expire_at")?.takeIf { it.isNotBlank() }
                ?: plan?.let { jsonString(it, "expire_at") }.orEmpty()
            val deviceCount = plan?.get("device_count")?.takeIf { !it.isJsonNull }?.asInt ?: 0

            prefs.edit().run {
                // Plan values are written once; a later credential reply or purchase refresh that
                // already set planUpdated is not overwritten here.
                if (!planUpdated) {
                    putString(KEY_CURRENT_EXPIRE_AT, expireAt)
                    putInt("current_device_count", deviceCount)
                    putString(
                        "user_info",
                        Gson().toJson(
                            mapOf(
                                "conn_max" to "-",
                                "end_time" to expireAt
                            )
                        )
                    )
                    planUpdated = true
                }

                if (!initialSelectionChanged && firstAccount != null) {
                    putString("current_user", jsonString(firstAccount, "account"))
                    putString("current_pass", jsonString(firstAccount, "password"))
                    val type = jsonString(firstAccount, "type") ?: "3"
                    // A type change drops the current address and node and re-picks the first area
                    // of the new type from the rebuilt cache.
                    if (selectedType != type) {
                        selectedType = type
                        selectedAreaAddress = null
                        selectedNodeId = 0
                        rebuildCachedAreasForSelectedType()
                        showPreloadedArea()
                    }
                    putString("type", selectedType)
                }

                apply()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            debugLog("Initial account lookup failed: ${e.javaClass.simpleName}")
        }
    }

    private fun openRenewalPage() {
        val token = prefs.getString("login_token", "") ?: ""
        if (token.isBlank()) {
            Toast.makeText(this, "登录已过期，请重新登录", Toast.LENGTH_SHORT).show()
            return
        }
        purchaseLauncher.launch(
            Intent(this, Sk5RenewActivity::class.java)
                .putExtra(Sk5RenewActivity.EXTRA_TOKEN, token)
                .putExtra(Sk5RenewActivity.EXTRA_MODE, Sk5RenewActivity.MODE_BUY)
        )
    }

    /**
     * Returns true only when the token is non-blank and the reply has an sk5_plan object; the
     * expiry and device count are then stored and planUpdated set, and any exception is logged and
     * gives false.
     */
    suspend fun refreshPurchasedUserInfo(showToast: Boolean = false): Boolean {
        val token = prefs.getString("login_token", "") ?: return false
        if (token.isBlank()) return false

        return try {
            val data = Sk5HomeData.accounts(token)

            val plan = data.get("sk5_plan")
                ?.takeIf { it.isJsonObject }
                ?.asJsonObject
                ?: return false

            val expireAt = plan.get("expire_at")?.takeIf { !it.isJsonNull }?.asString.orEmpty()
            val deviceCount = plan.get("device_count")?.takeIf { !it.isJsonNull }?.asInt ?: 0

            prefs.edit()
                .putString(KEY_CURRENT_EXPIRE_AT, expireAt)
                .putInt("current_device_count", deviceCount)
                .apply()
            planUpdated = true

            if (showToast) {
                withContext(Dispatchers.Main) {
                    PurchasedInfoUpdatedToast(this@ConnectionActivity)(this)
                }
            }
            true
        } catch (e: Exception) {
            debugLog("refreshPurchasedUserInfo failed: ${e.message}", e)
            false
        }
    }

    /**
     * The reply can hold the nodes either under data.nodes or directly as a data array; any other
     * shape yields an empty array.
     */
    private fun sk5NodesFrom(json: JsonObject): JsonArray =
        when {
            json.get("data")?.isJsonObject == true ->
                json.getAsJsonObject("data").getAsJsonArray("nodes") ?: JsonArray()
            json.get("data")?.isJsonArray == true -> json.getAsJsonArray("data")
            else -> JsonArray()
        }

    /**
     * Returns an array of {name, areas} groups, one per province_code in first-seen order, with
     * nodes of other IP types and nodes with a blank host left out; IP type 1 groups are then
     * merged per city.
     */
    fun normalizeSk5Nodes(json: JsonObject, targetIpType: Int = currentIpType()): JsonArray {
        // Group the nodes of the requested IP type by province, keeping the server order.
        val nodes = sk5NodesFrom(json)
        val groups = linkedMapOf<String, JsonArray>()
        for (index in 0 until nodes.size()) {
            val node = nodes[index].asJsonObject
            val ipType = node.get("ip_type")?.asInt ?: 1
            if (ipType != targetIpType) continue

            val province = node.get("province_code")?.asString?.takeIf { it.isNotBlank() } ?: "线路"
            val regionName = node.get("region_name")?.asString ?: node.get("display_name")?.asString ?: node.get("node_code")?.asString ?: "线路"
            val address = node.get("host")?.asString.orEmpty()
            val cityName = node.get("city_name")?.asString.orEmpty()
            val collapseGroup = node.get("collapse_group")?.asInt ?: 0
            // For IP type 1 nodes in a collapse group with province and city present the label
            // becomes "province-city", for example "GD-Shenzhen"; all other nodes use the region
            // name.
            val displayRegionName =
                if (ipType == 1 && collapseGroup > 0 && province.isNotBlank() && cityName.isNotBlank()) {
                    "$province-$cityName"
                } else {
                    regionName
                }
            if (address.isBlank()) continue

            // When the server gives no collapse_node_ids, the node's own id becomes a one-element
            // list so later merging always has ids to combine.
            groups.getOrPut(province) { JsonArray() }.add(JsonObject().apply {
                addProperty("node_id", node.get("id")?.asInt ?: 0)
                addProperty("name", displayRegionName)
                addProperty("region_name", regionName)
                addProperty("city_name", cityName)
                addProperty("ip_type", ipType)
                addProperty("supplier_id", node.get("supplier_id")?.asInt ?: 0)
                addProperty("collapse_group", collapseGroup)
                addProperty("collapse_count", node.get("collapse_count")?.asInt ?: 1)
                add(
                    "collapse_node_ids",
                    node.getAsJsonArray("collapse_node_ids") ?: JsonArray().apply {
                        add(node.get("id")?.asInt ?: 0)
                    }
                )
                addProperty("address", address)
                addProperty("port", node.get("port")?.asInt ?: 9125)
                // This value is derived from list position, not measured: the node at index 45
                // gets 20 + 45 % 30 = 35; it is only used for ordering and the merged minimum.
                addProperty("ping", 20 + (index % 30))
            })
        }

        return JsonArray().apply {
            groups.forEach { (provinceName, areaNodes) ->
                add(JsonObject().apply {
                    addProperty("name", provinceName)
                    add("areas", mergeCityAreasForDisplay(areaNodes, targetIpType))
                })
            }
        }
    }

    // ==================== 城市合并显示 ====================

    private fun mergeCityAreasForDisplay(
        areas: JsonArray,
        targetIpType: Int
    ): JsonArray {
        // Only IP type 1 areas are merged by city; other types are returned unchanged.
        if (targetIpType != 1) {
            return areas
        }

        val grouped = linkedMapOf<String, MutableList<JsonObject>>()
        for (i in 0 until areas.size()) {
            val area = areas[i].asJsonObject
            grouped.getOrPut(cityKey(area)) { mutableListOf() }.add(area)
        }

        val result = JsonArray()
        var collapseGroup = 1

        for ((cityKey, cityAreas) in grouped) {
            // The representative supplies address, port and supplier: the entry with the smallest
            // collapse_count, ties broken by the lowest ping, with missing values sorting last.
            val representative = cityAreas.minWithOrNull(
                compareBy<JsonObject>(
                    { it.get("collapse_count")?.asInt ?: 999 },
                    { it.get("ping")?.asInt ?: Int.MAX_VALUE }
                )
            ) ?: continue
            // Collects every positive child id and node id of the city in first-seen order without
            // duplicates, for example [4, 7] and [7, 9] give 4, 7, 9.
            val collapseNodeIds = linkedSetOf<Int>()
            for (area in cityAreas) {
                val nestedIds = area.getAsJsonArray("collapse_node_ids")
                if (nestedIds != null) {
                    for (i in 0 until nestedIds.size()) {
                        val nodeId = nestedIds[i].asInt
                        if (nodeId > 0) collapseNodeIds.add(nodeId)
                    }
                }
                val nodeId = area.get("node_id")?.asInt ?: 0
                if (nodeId > 0) collapseNodeIds.add(nodeId)
            }

            val merged = JsonObject()
            // The merged entry's node_id is the first collected id, so it can differ from the
            // representative's own id.
            merged.addProperty("node_id", collapseNodeIds.firstOrNull() ?: representative.get("node_id")?.asInt ?: 0)
            merged.addProperty("name", cityKey)
            merged.addProperty("region_name", cityKey)
            merged.addProperty("city_name", cityKey)
            merged.addProperty("ip_type", representative.get("ip_type")?.asInt ?: targetIpType)
            merged.addProperty("supplier_id", representative.get("supplier_id")?.asInt ?: 0)
            // Groups are numbered 1, 2, 3… within each call, so numbering restarts for every
            // province.
            merged.addProperty("collapse_group", collapseGroup++)
            merged.addProperty("collapse_count", collapseNodeIds.size.coerceAtLeast(1))
            val mergedChildIds = JsonArray()
            collapseNodeIds.forEach { mergedChildIds.add(it) }
            merged.add("collapse_node_ids", mergedChildIds)
            merged.addProperty("address", representative.get("address")?.asString ?: "")
            merged.addProperty("port", representative.get("port")?.asInt ?: 9125)
            // Uses the smallest positive ping of the city's entries, or 0 when none is positive.
            merged.addProperty("ping", cityAreas.mapNotNull { it.get("ping")?.asInt }.filter { it > 0 }.minOrNull() ?: 0)
            result.add(merged)
        }
        return result
    }

    /**
     * Does nothing until line data exists; clearing both random structures avoids picking from
     * queues built for the previous type.
     */
    private fun rebuildCachedAreasForSelectedType() {
        val nodes = rawNodesJson ?: return
        cachedAreas = normalizeSk5Nodes(nodes)
        randomQueues.clear()
        recentRandomNodeIds.clear()
    }

    private fun currentIpType(): Int {
        return if (selectedType == "1") 2 else 1
    }

    /**
     * Falls back from city to region to name, then to the node id as text, so every area lands in
     * some group.
     */
    private fun cityKey(area: JsonObject): String {
        return area.get("city_name")?.asString?.takeIf { it.isNotBlank() }
            ?: area.get("region_name")?.asString?.takeIf { it.isNotBlank() }
            ?: area.get("name")?.asString?.takeIf { it.isNotBlank() }
            ?: (area.get("node_id")?.asInt ?: 0).toString()
    }
    
    // ==================== 缓存预加载 ====================

    private fun preloadAreas() {
        binding.tvSelectedArea.text = "加载中..."
        binding.tvSelectedArea.setTextColor(getColor(android.R.color.darker_gray))

        scope.launch {
            try {
                val token = prefs.getString("login_token", "") ?: ""
                val initial = Sk5HomeData.lines.load(token)
                // latest is preferred over the loaded value whenever it returns non-null.
                val json = Sk5HomeData.lines.latest(token) ?: initial
                val ipType = currentIpType()
                val normalized = withContext(Dispatchers.Default) {
                    NormalizeSk5NodesTask(this@ConnectionActivity, json, ipType)(this)
                }
                // Drop the result if the user logged out or switched accounts meanwhile
                if (token != prefs.getString("login_token", "")) return@launch
                updatePlanExpireFromNodes(json)
                // If the area screen already stored different line data meanwhile, that copy is
                // kept and this result is discarded.
                if (rawNodesJson != null && rawNodesJson !== json) return@launch
                rawNodesJson = json
                // If the selected type changed during normalization, the lines are normalized
                // again for the current type.
                cachedAreas = if (ipType == currentIpType()) normalized else normalizeSk5Nodes(json)
                showPreloadedArea()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                binding.tvSelectedArea.text = getString(R.string.select_area)
                binding.tvSelectedArea.setTextColor(getColor(android.R.color.white))
            }
        }
    }

    private fun showPreloadedArea() {
        // An area is auto-picked only when nothing is selected and nationwide random is off. It is
        // the first nested area, across all groups, with a non-blank address.
        if (selectedAreaAddress == null && !selectedNationwideRandom) {
            val firstArea = cachedAreas
                ?.asSequence()
                ?.flatMap { group ->
                    group.asJsonObject.getAsJsonArray("areas")?.asSequence() ?: emptySequence()
                }
                ?.map { it.asJsonObject }
                ?.firstOrNull { !jsonString(it, "address").isNullOrBlank() }
            if (firstArea != null) {
                selectedAreaAddress = jsonString(firstArea, "address")
                selectedAreaPort = jsonString(firstArea, "port")
                selectedNodeId = firstArea.get("node_id")?.asInt ?: 0
                selectedAreaName = transformAreaName(jsonString(firstArea, "name") ?: "")
                selectedAreaCityName = jsonString(firstArea, "city_name")
            }
        }

        // The label shows nationwide random first, then the selected area name, then the
        // select-area prompt.
        binding.tvSelectedArea.text = when {
            selectedNationwideRandom -> "全国随机"
            selectedAreaAddress != null -> selectedAreaName
            else -> getString(R.string.select_area)
        }
        binding.tvSelectedArea.setTextColor(getColor(android.R.color.white))
    }

    // ==================== VPN ====================

    private fun switchIp() {
        if (isConnecting) return
        debugLog("switchIp currentConnectedNodeId=$currentConnectedNodeId currentCity=$currentConnectedCityName")
        attemptedNodeIds.clear()
        if (currentConnectedNodeId > 0) {
            attemptedNodeIds.add(currentConnectedNodeId)
        }
        val next = pickSwitchArea()
        if (next == null) {
            isSwitchingIp = false
            Toast.makeText(this, "当前条件下没有可切换线路", Toast.LENGTH_SHORT).show()
            return
        }
        // pickNodeIdForArea returns 0 if the pick equals the current node, and applySelectedArea
        // then falls back to the area's own ids.
        val nodeId = pickNodeIdForArea(next, currentConnectedNodeId)
        debugLog("switchIp next=${next.get("name")?.asString} node=${next.get("node_id")?.asInt} actualNodeId=$nodeId")
        applySelectedArea(next, selectedNationwideRandom, nodeId)
        areaPreparedForNextConnect = true
        userDisconnected = false
        // isSwitchingIp must be set before the disconnect, so the resulting ROOT_STATE=false is
        // only logged.
        isSwitchingIp = true
        isConnecting = false
        isConnected = false
        startService(Intent(this, Sk5VpnService::class.java).setAction(ACTION_VPN_DISCONNECT))
        connectVPN()
    }

    /**
     * Used for a fresh connect: the selection's city, or the whole IP type for nationwide random,
     * defines the pool, and a fair pick from it replaces the previously selected node; returns
     * false when the pool is empty.
     */
    private fun prepareSelectedAreaForConnect(): Boolean {
        val excludeNodes = setOfNotNullPositive(currentConnectedNodeId)
        val next = pickAreaForCurrentSelection("prepare", excludeNodes, selectedAreaCityName.orEmpty()) ?: return false
        val nodeId = pickNodeIdForArea(next, currentConnectedNodeId)
        debugLog("prepareSelectedArea name=${next.get("name")?.asString} node=${next.get("node_id")?.asInt} actualNodeId=$nodeId nationwide=$selectedNationwideRandom")
        applySelectedArea(next, selectedNationwideRandom, nodeId)
        return true
    }

    private fun pickSwitchArea(): JsonObject? {
        val currentCity = currentConnectedCityName.ifBlank { selectedAreaCityName.orEmpty() }
        return pickAreaForCurrentSelection("switch", setOfNotNullPositive(currentConnectedNodeId), currentCity)
    }

    /**
     * Builds the pool and its queue key; for example type "3", not nationwide, city "Hangzhou"
     * gives key "city:3:Hangzhou" and keeps only IP type 1 nodes whose city_name equals it, while
     * nationwide random with no city gives "nationwide:3" over all IP type 1 nodes.
     */
    private fun pickAreaForCurrentSelection(reason: String, excludeNodeIds: Set<Int>, cityNameOverride: String?): JsonObject? {
        val targetIpType = currentIpType()
        val cityName = cityNameOverride?.takeIf { it.isNotBlank() } ?: selectedAreaCityName.orEmpty()
        val scopeKey = if (selectedNationwideRandom && cityName.isBlank()) "nationwide:$selectedType" else "city:$selectedType:$cityName"
        val nationwideScope = selectedNationwideRandom && cityName.isBlank()
        val nodes = rawNodeCandidates(
            targetIpType = targetIpType,
            cityName = if (nationwideScope) null else cityName.takeIf { it.isNotBlank() },
            excludeNodeIds = excludeNodeIds
        )
        val switchCity = if (nationwideScope) "" else cityName
        logSwitchPool(reason, scopeKey, switchCity, nodes, excludeNodeIds)

        return pickFairRawNodeArea(
            scopeKey = scopeKey,
            nodes = nodes
        )
    }

    /**
     * Turns raw nodes into one candidate per line id: node 7 with collapse_node_ids [7, 9, 11] and
     * exclude {9} yields copies with id 7 and id 11, both keeping node 7's host and port; a node
     * without that list contributes its own positive id.
     */
    private fun rawNodeCandidates(
        targetIpType: Int,
        cityName: String?,
        excludeNodeIds: Set<Int>
    ): List<JsonObject> {
        val raw = rawNodesJson ?: return emptyList()
        val nodes = mutableListOf<JsonObject>()
        val source = sk5NodesFrom(raw)
        for (i in 0 until source.size()) {
            val node = source.get(i).asJsonObject
            val nodeIpType = node.get("ip_type")?.asInt ?: 1
            if (nodeIpType != targetIpType) continue
            if (node.get("host")?.asString.orEmpty().isBlank()) continue
            if (cityName != null) {
                val nodeCity = node.get("city_name")?.asString.orEmpty()
                if (nodeCity != cityName) continue
            }

            val lineCandidateIds = mutableListOf<Int>()
            val collapseNodeIds = node.getAsJsonArray("collapse_node_ids")
            if (collapseNodeIds != null) {
                for (j in 0 until collapseNodeIds.size()) {
                    // A non-numeric or unreadable entry counts as 0 and is skipped.
                    val nodeId = runCatching { collapseNodeIds.get(j).asInt }.getOrElse { 0 }
                    if (nodeId > 0) lineCandidateIds.add(nodeId)
                }
            }

            val rawNodeId = node.get("id")?.asInt ?: 0
            if (lineCandidateIds.isEmpty() && rawNodeId > 0) lineCandidateIds.add(rawNodeId)

            lineCandidateIds
                .distinct()
                .filter { it > 0 && it !in excludeNodeIds }
                .forEach { nodeId ->
                    val candidate = node.deepCopy().apply {
                        addProperty("id", nodeId)
                    }
                    nodes.add(candidate)
                }
        }

        return nodes
    }

    /**
     * Picks from a per-scope shuffled queue so every candidate is used once before any repeats,
     * skipping recently connected nodes unless they are the only candidates; for example
     * candidates 3, 5, 8 with recent [5] give effective 3, 8, and an empty queue is refilled with
     * those two in random order.
     */
    private fun pickFairRawNodeArea(
        scopeKey: String,
        nodes: List<JsonObject>
    ): JsonObject? {
        val candidates = nodes.map { rawNodeToArea(it) }
        if (candidates.isEmpty()) return null

        val candidateIds = candidates
            .mapNotNull { it.get("node_id")?.asInt?.takeIf { nodeId -> nodeId > 0 } }
            .toSet()
        val effectiveRecentIds = recentRandomNodeIds
            .filter { it in candidateIds }
            .toSet()
        val effectiveCandidates = candidates.filter { candidate ->
            val nodeId = candidate.get("node_id")?.asInt ?: 0
            nodeId !in effectiveRecentIds
        }.ifEmpty { candidates }

        val queue = randomQueues.getOrPut(scopeKey) { mutableListOf() }
        val effectiveIds = effectiveCandidates.mapNotNull { candidate ->
            candidate.get("node_id")?.asInt?.takeIf { id -> id > 0 }
        }.toSet()
        // Drop queued entries that are no longer among the effective candidates
        queue.removeAll { item ->
            val id = item.get("node_id")?.asInt ?: 0
            id <= 0 || id !in effectiveIds
        }
        if (queue.isEmpty()) {
            queue += effectiveCandidates.shuffled()
        }

        val picked = if (queue.isNotEmpty()) queue.removeAt(0) else null
        debugLog("fairRandom scope=$scopeKey candidates=${candidates.size} effective=${effectiveCandidates.size} next=${picked?.get("node_id")?.asInt}")
        // With non-empty candidates the queue is never empty after the refill, so the random
        // fallback is only a guard.
        return picked ?: effectiveCandidates.randomOrNull()
    }

    /**
     * Wraps a raw candidate in the area shape used by applySelectedArea; forced_node_id carries
     * the expanded line id, and the display name is the city unless nationwide random is on or the
     * city is blank.
     */
    private fun rawNodeToArea(node: JsonObject): JsonObject {
        val nodeId = node.get("id")?.asInt ?: 0
        val ipType = node.get("ip_type")?.asInt ?: currentIpType()
        val cityName = node.get("city_name")?.asString.orEmpty()
        val regionName = node.get("region_name")?.asString
            ?: node.get("display_name")?.asString
            ?: node.get("node_code")?.asString
            ?: cityName.ifBlank { "线路" }
        val lineName = if (cityName.isNotBlank() && !selectedNationwideRandom) cityName else regionName

        return JsonObject().apply {
            addProperty("node_id", nodeId)
            addProperty("forced_node_id", nodeId)
            addProperty("name", lineName)
            addProperty("region_name", regionName)
            addProperty("city_name", cityName)
            addProperty("ip_type", ipType)
            addProperty("supplier_id", node.get("supplier_id")?.asInt ?: 0)
            addProperty("collapse_group", 0)
            addProperty("collapse_count", 1)
            add("collapse_node_ids", JsonArray().apply {
                if (nodeId > 0) add(nodeId)
            })
            addProperty("address", node.get("host")?.asString.orEmpty())
            addProperty("port", node.get("port")?.asInt ?: 9125)
            addProperty("ping", 0)
        }
    }

    /**
     * Logs the pool for diagnosis; nodeCount counts distinct positive ids outside the exclude set,
     * while labels cover at most the first 80 nodes.
     */
    private fun logSwitchPool(
        reason: String,
        scopeKey: String,
        city: String,
        nodes: List<JsonObject>,
        excludeNodeIds: Set<Int>
    ) {
        val ids = nodes.map { node -> node.get("id")?.asInt ?: 0 }
        val safeIds = ids
            .filter { it > 0 && it !in excludeNodeIds }
            .distinct()
        val labels = nodes.take(80).joinToString("|") { node ->
            nodeDebugLabelFromNode(node)
        }
        debugLog(
            "switchPool reason=$reason scope=$scopeKey selectedType=$selectedType targetIpType=${currentIpType()} " +
                "nationwide=$selectedNationwideRandom city=$city selectedCity=${selectedAreaCityName.orEmpty()} " +
                "currentCity=$currentConnectedCityName currentNode=$currentConnectedNodeId selectedNode=$selectedNodeId " +
                "exclude=${excludeNodeIds.joinToString(",")} nodeCount=${safeIds.size} nodes=$labels"
        )
    }

    private fun setOfNotNullPositive(nodeId: Int): Set<Int> = if (nodeId > 0) setOf(nodeId) else emptySet()

    /**
     * forced_node_id wins over node_id; a result equal to excludeNodeId becomes 0, for example
     * forced 0, node 12 and exclude 12 give 0.
     */
    private fun pickNodeIdForArea(area: JsonObject, excludeNodeId: Int = 0): Int {
        val nodeId = area.get("forced_node_id")?.asInt?.takeIf { it > 0 }
            ?: area.get("node_id")?.asInt?.takeIf { it > 0 }
            ?: 0
        return if (excludeNodeId > 0 && nodeId == excludeNodeId) 0 else nodeId
    }

    /**
     * Linear search by top-level id; an id that exists only inside a collapse list has no entry of
     * its own and gives null.
     */
    private fun rawNodeById(nodeId: Int): JsonObject? {
        if (nodeId <= 0) return null
        val raw = rawNodesJson ?: return null
        val nodes = sk5NodesFrom(raw)
        for (i in 0 until nodes.size()) {
            val node = nodes.get(i).asJsonObject
            if ((node.get("id")?.asInt ?: 0) == nodeId) return node
        }
        return null
    }

    private fun nodeDebugLabel(nodeId: Int): String {
        val node = rawNodeById(nodeId) ?: return "$nodeId:missing"
        return nodeDebugLabelFromNode(node)
    }

    private fun nodeDebugLabelFromNode(node: JsonObject): String {
        val id = node.get("id")?.asInt ?: 0
        val ipType = node.get("ip_type")?.asInt ?: 0
        val city = node.get("city_name")?.asString.orEmpty()
        val host = node.get("host")?.asString.orEmpty()
        val port = node.get("port")?.asInt ?: 0
        return "$id:t$ipType:$city:$host:$port"
    }

    // ============================================================
    // applySelectedArea：将选中的地区和节点信息应用到选择状态和 UI
    // ============================================================
    private fun applySelectedArea(area: JsonObject, keepNationwideRandom: Boolean, forcedNodeId: Int) {
        selectedAreaAddress     = area.get("address")?.asString
        selectedAreaPort        = area.get("port")?.asInt?.toString()
        selectedAreaName        = transformAreaName(area.get("name")?.asString ?: "")
        selectedAreaCityName    = if (keepNationwideRandom) "" else area.get("city_name")?.asString
        // An explicit positive node id wins, then the area's forced id, then its node_id, then 0.
        selectedNodeId          = forcedNodeId.takeIf { it > 0 }
            ?: area.get("forced_node_id")?.asInt?.takeIf { it > 0 }
            ?: area.get("node_id")?.asInt ?: 0
        // When the node has its own raw entry, its host and port replace the area's values; a port
        // that resolves to 0 or less becomes null, for example no raw port and no stored port
        // gives null.
        rawNodeById(selectedNodeId)?.let { node ->
            selectedAreaAddress = node.get("host")?.asString ?: selectedAreaAddress
            selectedAreaPort = (node.get("port")?.asInt ?: selectedAreaPort?.toIntOrNull() ?: 0)
                .takeIf { it > 0 }
                ?.toString()
            if (!keepNationwideRandom) {
                selectedAreaCityName = node.get("city_name")?.asString?.takeIf { it.isNotBlank() } ?: selectedAreaCityName
            }
        }
        val nodeType = area.get("ip_type")?.asInt ?: if (selectedType == "1") 2 else 1
        // 全国随机时保留当前的 VPN 类型，否则按节点 IP 类型设置
        if (!keepNationwideRandom) {
            selectedType = if (nodeType == 2) "1" else "3"
        }
        selectedNationwideRandom = keepNationwideRandom
        // The type is saved even when unchanged, so the next start restores the same IP type.
        prefs.edit().putString("type", selectedType).apply()
        debugLog("applySelectedArea keepRandom=$keepNationwideRandom selectedType=$selectedType targetIpType=${currentIpType()} name=${selectedAreaName.orEmpty()} city=${selectedAreaCityName.orEmpty()} node=$selectedNodeId nodeInfo=${nodeDebugLabel(selectedNodeId)}")

        binding.tvSelectedArea.text = if (selectedNationwideRandom) "全国随机" else selectedAreaName
        binding.tvSelectedArea.setTextColor(getColor(android.R.color.white))
    }

    /**
     * Moves the id to the front and trims to five; with [3, 5, 8] remembering 5 gives [5, 3, 8],
     * and remembering 9 with five entries drops the oldest.
     */
    private fun rememberRandomNode(nodeId: Int) {
        if (nodeId <= 0) return
        recentRandomNodeIds.remove(nodeId)
        recentRandomNodeIds.addFirst(nodeId)
        while (recentRandomNodeIds.size > 5) recentRandomNodeIds.removeLast()
        debugLog("recentRandom=${recentRandomNodeIds.joinToString(",")}")
    }

    /**
     * Blank, real-name and device-busy messages never fail over, nor do messages about the plan or
     * expiry; any other non-blank message does.
     */
    private fun shouldFailoverForMessage(message: String): Boolean {
        if (message.isBlank()) return false
        if (isRealNameMessage(message) || isDeviceBusyMessage(message)) return false
        val lower = message.lowercase()
        return !(message.contains("套餐") ||
            message.contains("到期") ||
            lower.contains("expire"))
    }

    private fun cancelFailoverWatch() {
        failoverJob?.cancel()
        failoverJob = null
    }

    /**
     * If no ROOT_STATE=true has arrived 10 seconds after the service start, the attempt is treated
     * as a timeout and handed to failover.
     */
    private fun startFailoverWatch() {
        cancelFailoverWatch()
        failoverJob = scope.launch {
            delay(10_000)
            if (isConnecting && !isConnected) {
                tryAutoFailover("连接超时")
            }
        }
    }

    /**
     * Adds the failing node to attemptedNodeIds so the next pick excludes every node tried in this
     * chain; when the pool runs out the chain stops, the UI resets and the reason is shown.
     */
    private fun tryAutoFailover(reason: String) {
        debugLog("tryAutoFailover reason=$reason selectedNodeId=$selectedNodeId attempted=${attemptedNodeIds.joinToString(",")}")
        if (selectedNodeId > 0) attemptedNodeIds.add(selectedNodeId)
        cancelFailoverWatch()
        val next = pickFailoverArea()
        if (next == null) {
            debugLog("tryAutoFailover no next")
            isSwitchingIp = false
            isConnecting = false
            resetConnectionUI()
            binding.tvIpInfo.text = reason
            binding.tvIpInfo.setTextColor(getColor(android.R.color.holo_red_dark))
            Toast.makeText(this, reason, Toast.LENGTH_LONG).show()
            showConnectDebugDialog(reason)
            return
        }
        val nextNodeId = pickNodeIdForArea(next, 0)
        debugLog("tryAutoFailover next=${next.get("name")?.asString} actualNodeId=$nextNodeId")
        binding.tvIpInfo.text = "线路连接失败，正在切换线路..."
        binding.tvIpInfo.setTextColor(getColor(R.color.disconnected))
        isSwitchingIp = true
        // The disconnect is sent while isSwitchingIp is already true, so the drop it causes is
        // suppressed, and the next node is applied before connectVPN runs.
        startService(Intent(this, Sk5VpnService::class.java).setAction(ACTION_VPN_DISCONNECT))
        applySelectedArea(next, selectedNationwideRandom, nextNodeId)
        areaPreparedForNextConnect = true
        isConnecting = false
        isConnected = false
        connectVPN()
    }

    private fun pickFailoverArea(): JsonObject? = pickAreaForCurrentSelection("failover", attemptedNodeIds, selectedAreaCityName.orEmpty())

    /**
     * Prepares the node, resets progress and error values, then fetches credentials on IO and
     * starts the service; the outer catch only covers failures before the coroutine is launched.
     */
    private fun connectVPN() {
        try {
            debugLog("connectVPN enter areaPrepared=$areaPreparedForNextConnect selectedNodeId=$selectedNodeId selectedName=$selectedAreaName")
            exitIpInfoJob?.cancel()
            exitIpInfoJob = null
            if (areaPreparedForNextConnect) {
                areaPreparedForNextConnect = false
            } else if (!prepareSelectedAreaForConnect()) {
                isSwitchingIp = false
                Toast.makeText(this, "当前条件下没有可用线路", Toast.LENGTH_SHORT).show()
                return
            }
            binding.tvConnectionStatus.text = "连接中..."
            binding.tvConnectionStatus.setTextColor(getColor(R.color.disconnected))
            binding.statusDot.setBackgroundResource(R.drawable.bg_status_dot)
            binding.tvIpInfo.text = "正在获取地理位置..."
            binding.tvIpInfo.setTextColor(getColor(R.color.disconnected))
            binding.tvIpInfo.visibility = View.VISIBLE
            userDisconnected = false
            isConnecting = true
            isCancelling = false
            binding.btnConnect.text = "连接中..."
            binding.logoImage.startAnimation(AnimationUtils.loadAnimation(this, R.anim.breathe))
            // Step and error are cleared before the new attempt, so values left from the previous
            // attempt cannot update this one.
            setIntPrefValue(0, OscPrefKey.CONNECTION_STEP, vpnPrefs)
            setStringPrefValue("", OscPrefKey.ERROR_MESSAGE, vpnPrefs)
            vpnPrefs.edit().putString(PREF_SK5_DEBUG_ERROR, "").apply()
            lastConnectDebugDialogText = ""
            initialSelectionChanged = true
            credentialJob?.cancel()
            // The node id is snapshotted so the credential request uses the node chosen at launch
            // time.
            val selectedNodeId = selectedNodeId
            credentialJob = scope.launch {
                try {
                    debugLog("connect coroutine start selectedNodeId=$selectedNodeId")
                    binding.tvIpInfo.text = "正在认证中..."
                    val credential = withContext(Dispatchers.IO) {
                        ConnectVpnCredentialTask(this@ConnectionActivity, selectedNodeId)(this)
                    }
                    val host = credential.host
                    val sslPort = credential.port
                    debugLog("credential ok session=${credential.sessionId} node=${this@ConnectionActivity.selectedNodeId} host=$host:$sslPort userLen=${credential.username.length} heartbeat=${credential.heartbeatInterval}")
                    // Written as one batch before the service starts; the heartbeat interval
                    // defaults to 15 when the reply gives 0 or less, and old exit-IP values are
                    // removed so the previous node's address is not shown.
                    vpnPrefs.edit()
                        .putString(KEY_HOSTNAME, host)
                        .putString(KEY_USERNAME, credential.username)
                        .putString(KEY_PASSWORD, credential.password)
                        .putString(KEY_SSL_PORT, sslPort.toString())
                        .putString(PREF_SK5_SESSION_ID, credential.sessionId)
                        .putString(PREF_SK5_CLIENT_ID, credential.clientId)
                        .putInt(PREF_SK5_HEARTBEAT_INTERVAL, credential.heartbeatInterval.takeIf { it > 0 } ?: 15)
                        .putInt(PREF_SK5_NODE_ID, this@ConnectionActivity.selectedNodeId)
                        .putString(PREF_SK5_NODE_HOST, host)
                        .remove(PREF_SK5_EXIT_IP)
                        .remove(PREF_SK5_EXIT_LOCATION)
                        .remove(PREF_SK5_EXIT_STATUS)
                        .putStringSet(KEY_AUTH_PROTOCOLS, setOf("MSCHAPv2"))
                        .apply()
                    pendingExitIpInfoResponse = null
                    // A plan expiry from the credential reply is the newest value, so planUpdated
                    // blocks later, older sources.
                    if (credential.planExpireAt.isNotBlank()) {
                        planUpdated = true
                        prefs.edit().putString(KEY_CURRENT_EXPIRE_AT, credential.planExpireAt).apply()
                    }
                    // prepare returns null when VPN consent is already granted; otherwise the
                    // consent screen result decides through vpnPreparationLauncher.
                    val prepareIntent = VpnService.prepare(this@ConnectionActivity)
                    if (prepareIntent != null) {
                        debugLog("vpn permission required")
                        vpnPreparationLauncher.launch(prepareIntent)
                    } else {
                        debugLog("vpn permission already granted, start service")
                        startVpnService()
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    cancelFailoverWatch()
                    debugLog("connect coroutine failed: ${error.message}", error)
                    isConnecting = false
                    isSwitchingIp = false
                    resetConnectionUI()
                    // Errors are grouped as device busy, real-name, failover-worthy or final; a
                    // final error is shown, toasted and stored with a full debug snapshot.
                    val rawMessage = normalizeAuthMessage(error.message ?: "连接账号获取失败")
                    when {
                        isDeviceBusyMessage(rawMessage) -> {
                            binding.tvIpInfo.text = DEVICE_BUSY_MESSAGE
                            binding.tvIpInfo.setTextColor(getColor(android.R.color.holo_red_dark))
                        }
                        isRealNameMessage(rawMessage) -> {
                            binding.tvIpInfo.text = "\u7481\u3088\u7609\u6fb6\u8fab\u89e6\u951b?message"
                            binding.tvIpInfo.setTextColor(getColor(android.R.color.holo_red_dark))
                            showRealNamePrompt()
                        }
                        shouldFailoverForMessage(rawMessage) -> {
                            isConnecting = true
                            tryAutoFailover(rawMessage)
                        }
                        else -> {
                            val authMessage = formatAuthFailureText(rawMessage)
                            binding.tvIpInfo.text = authMessage
                            binding.tvIpInfo.setTextColor(getColor(android.R.color.holo_red_dark))
                            Toast.makeText(this@ConnectionActivity, authMessage, Toast.LENGTH_LONG).show()
                            showConnectDebugDialog(authMessage, buildActivityDebugError("connect_coroutine_failed", authMessage, error))
                        }
                    }
                }
            }
        } catch (error: Exception) {
            Toast.makeText(this, "连接异常: ${error.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The timeout watch starts before the service does; from Android 8.0 (API 26) the service is
     * started as a foreground service, and a failed start resets the flags and UI and stores a
     * debug report.
     */
    private fun startVpnService() {
        debugLog("startVpnService selectedNodeId=$selectedNodeId host=${vpnPrefs.getString(KEY_HOSTNAME, "")}:${vpnPrefs.getString(KEY_SSL_PORT, "")}")
        startFailoverWatch()
        val intent = Intent(this, Sk5VpnService::class.java).setAction(ACTION_VPN_CONNECT)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent)
            } else {
                startService(intent)
            }
        } catch (error: Exception) {
            cancelFailoverWatch()
            debugLog("startVpnService failed: ${error.message}", error)
            isConnecting = false
            isSwitchingIp = false
            resetConnectionUI()
            val startFailedText = "连接启动失败，请重试"
            binding.tvIpInfo.text = startFailedText
            binding.tvIpInfo.setTextColor(getColor(android.R.color.holo_red_dark))
            Toast.makeText(this, startFailedText, Toast.LENGTH_LONG).show()
            showConnectDebugDialog(startFailedText, buildActivityDebugError("startVpnService_failed", startFailedText, error))
        }
    }

    /* ==================== 工具方法 ==================== */

    private fun isDeviceBusyMessage(message: String): Boolean {
        return message.contains("占线") ||
            message.contains("90秒") ||
            message.contains("设备数") ||
            message.contains("可用设备") ||
            message.contains("429")
    }

    /**
     * Case-insensitive match on the word real, in addition to the two Chinese markers.
     */
    private fun isRealNameMessage(message: String): Boolean {
        return message.contains("实名") ||
            message.contains("实名认证") ||
            message.contains("real", ignoreCase = true)
    }

    /**
     * Only one prompt at a time; the flag is cleared when the dialog is dismissed, and nothing is
     * shown once the activity is finishing or destroyed.
     */
    private fun showRealNamePrompt() {
        if (realNamePromptShowing || isFinishing || isDestroyed) return
        realNamePromptShowing = true
        AlertDialog.Builder(this)
            .setTitle("实名认证提示")
            .setMessage("政策原因需实名才可使用，您还未实名，请先完成实名认证。")
            .setPositiveButton("确定", null)
            .setOnDismissListener { realNamePromptShowing = false }
            .show()
    }

    /**
     * Shortens the two purchase messages so formatAuthFailureText can match them.
     */
    private fun normalizeAuthMessage(message: String): String {
        return message
            .replace("请先购买SK5套餐", "请先购买套餐", ignoreCase = false)
            .replace("请购买SK5套餐", "请购买套餐", ignoreCase = false)
    }

    private fun formatAuthFailureText(message: String): String {
        // Both purchase messages map to the same fixed text.
        return if (message.contains("请先购买套餐") || message.contains("请购买套餐")) {
            "连接失败：请先购买套餐"
        } else {
            "\u7481\u3088\u7609\u6fb6\u8fab\u89e6\u951b?message"
        }
    }

    /**
     * Blocking call; it throws IllegalStateException for a blank token or a node id of 0 or less.
     * It posts a form with a new RSA public key, requires code 200 in the JSON body, then decrypts
     * the packet: RSA-OAEP unwraps an AES key that opens the AES-GCM payload holding the node
     * login.
     */
    internal fun requestSk5Credential(nodeId: Int): Sk5Credential {
        val token = prefs.getString("login_token", "") ?: ""
        check(token.isNotBlank()) { "登录token为空" }
        check(nodeId > 0) { "线路ID为空" }

        // A fresh RSA key pair per request; the server encrypts the session key with its public half
        val keyPair = KeyPairGenerator.getInstance("RSA").apply {
            initialize(2048)
        }.generateKeyPair()
        val publicKeyPem = exportPublicKeyPem(keyPair.public.encoded)
        val clientId = getOrCreateSk5ClientId()

        // Each key and value is URL-encoded in UTF-8 and joined with &; the install-based client
        // id is sent both as client id and as device id.
        val form = listOf(
            "token" to token,
            "node_id" to nodeId.toString(),
            "client_id" to clientId,
            "client_mac" to "",
            "client_device_id" to clientId,
            "client_platform" to "android",
            "client_app_version" to AppConfig.APP_VERSION,
            "client_os_version" to "Android ${Build.VERSION.RELEASE}",
            "client_public_key" to publicKeyPem
        ).joinToString("&") { (k, v) ->
            "${URLEncoder.encode(k, "UTF-8")}=${URLEncoder.encode(v, "UTF-8")}"
        }

        val conn = (URL(AppConfig.SK5_SERVER_API_URL).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 12000
            readTimeout = 12000
            doOutput = true
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            setRequestProperty("Accept", "application/json")
        }

        conn.outputStream.use { it.write(form.toByteArray(Charsets.UTF_8)) }
        // For a status of 400 or more the error body is read instead, so the server's JSON message
        // can still reach the user.
        val stream = if (conn.responseCode >= 400) conn.errorStream else conn.inputStream
        val body = stream?.bufferedReader()?.use { it.readText() } ?: ""
        val root = Gson().fromJson(body, JsonObject::class.java)
        if ((root.get("code")?.asInt ?: 0) != 200) {
            throw IllegalStateException(root.get("message")?.asString ?: "连接账号获取失败")
        }
        val data = root.getAsJsonObject("data") ?: throw IllegalStateException("连接账号返回格式错误")
        val packet = data.getAsJsonObject("packet") ?: throw IllegalStateException("连接数据为空")

        val encryptedKey = Base64.decode(packet.get("encrypted_key").asString, Base64.DEFAULT)
        val nonce = Base64.decode(packet.get("nonce").asString, Base64.DEFAULT)
        val tag = Base64.decode(packet.get("tag").asString, Base64.DEFAULT)
        val cipherText = Base64.decode(packet.get("ciphertext").asString, Base64.DEFAULT)

        // The AES key is wrapped with RSA using OAEP padding with SHA-1 and MGF1.
        val rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding")
        rsa.init(Cipher.DECRYPT_MODE, keyPair.private)
        val aesKey = rsa.doFinal(encryptedKey)

        // AES/GCM expects the authentication tag appended to the ciphertext
        val cipherWithTag = ByteArray(cipherText.size + tag.size)
        System.arraycopy(cipherText, 0, cipherWithTag, 0, cipherText.size)
        System.arraycopy(tag, 0, cipherWithTag, cipherText.size, tag.size)

        val aes = Cipher.getInstance("AES/GCM/NoPadding")
        // A 128-bit GCM tag is expected; doFinal throws if the tag does not match, and the
        // credential request then fails.
        aes.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(aesKey, "AES"),
            GCMParameterSpec(128, nonce)
        )
        val jsonPlain = String(aes.doFinal(cipherWithTag), Charsets.UTF_8)
        val dec = Gson().fromJson(jsonPlain, JsonObject::class.java)
        val node = dec.getAsJsonObject("node") ?: throw IllegalStateException("线路数据为空")
        val userPlan = dec.get("user_plan")?.takeIf { it.isJsonObject }?.asJsonObject
        val planExpireAt = userPlan?.get("expire_at")?.takeUnless { it.isJsonNull }?.asString.orEmpty()
        val sessionExpireAt = data.get("plan_expire_at")?.takeUnless { it.isJsonNull }?.asString.orEmpty()

        // The decrypted values win; the session id, heartbeat and expiry fall back to the outer
        // data object, and host and port fall back to the current selection, then to port 9125.
        return Sk5Credential(
            dec.get("session_id")?.asString ?: data.get("session_id")?.asString ?: "",
            clientId,
            node.get("host")?.asString ?: selectedAreaAddress ?: "",
            node.get("port")?.asInt ?: (selectedAreaPort?.toIntOrNull() ?: 9125),
            node.get("username")?.asString ?: "",
            node.get("password")?.asString ?: "",
            dec.get("heartbeat_interval")?.asInt ?: (data.get("heartbeat_interval")?.asInt ?: 15),
            planExpireAt.ifBlank { sessionExpireAt }
        )
    }

    /**
     * A random id is created once per install and kept without its prefix; every call returns it
     * with "android-" in front.
     */
    private fun getOrCreateSk5ClientId(): String {
        val saved = prefs.getString(PREF_SK5_INSTALL_ID, "")
        if (!saved.isNullOrBlank()) return "android-$saved"
        val fresh = UUID.randomUUID().toString().replace("-", "")
        prefs.edit().putString(PREF_SK5_INSTALL_ID, fresh).apply()
        return "android-$fresh"
    }

    /**
     * encoded is the X.509 SubjectPublicKeyInfo form of the RSA key; it is wrapped as PEM with
     * 64-character Base64 lines.
     */
    private fun exportPublicKeyPem(encoded: ByteArray): String {
        val b64 = Base64.encodeToString(encoded, Base64.NO_WRAP)
        val sb = StringBuilder()
        sb.append("-----BEGIN PUBLIC KEY-----\n")
        b64.chunked(64).forEach { line ->
            sb.append(line)
            sb.append('\n')
        }
        sb.append("-----END PUBLIC KEY-----\n")
        return sb.toString()
    }

    /**
     * Connected state locks the area selector so the selection cannot change under a live tunnel.
     */
    private fun updateConnectionUI() {
        binding.logoImage.clearAnimation()

        if (isConnected) {
            // 已连接状态
            binding.btnConnect.text = "换IP"
            binding.btnConnect.setBackgroundResource(R.drawable.bg_connected_button_new)
            binding.tvConnectionStatus.text = "已连接"
            binding.tvConnectionStatus.setTextColor(getColor(R.color.connected))
            binding.statusDot.setBackgroundResource(R.drawable.bg_status_dot_connected)
            // 连接后锁定节点选择
            binding.layoutSelectArea.isClickable = false
            binding.layoutSelectArea.isEnabled = false
            binding.tvSelectedArea.setTextColor(getColor(R.color.disconnected))
        } else {
            // 未连接状态
            resetConnectionUI()
        }
    }

    /**
     * Unlocks the area selector and restores the idle texts; it touches only views, never state
     * flags.
     */
    fun resetConnectionUI() {
        binding.logoImage.clearAnimation()
        binding.btnConnect.text = "一键换IP"
        binding.btnConnect.setBackgroundResource(R.drawable.bg_connect_button_new)
        binding.tvConnectionStatus.text = "未连接"
        binding.tvConnectionStatus.setTextColor(getColor(R.color.disconnected))
        binding.statusDot.setBackgroundResource(R.drawable.bg_status_dot)
        binding.tvIpInfo.text = "参考IP地址"
        binding.tvIpInfo.setTextColor(getColor(R.color.disconnected))
        binding.tvIpInfo.visibility = View.VISIBLE
        // 断开后恢复节点选择
        binding.layoutSelectArea.isClickable = true
        binding.layoutSelectArea.isEnabled = true
        binding.tvSelectedArea.setTextColor(getColor(android.R.color.white))
    }

    /**
     * Runs after ROOT_STATE turns true; it asks for the exit IP of the connected node and shows
     * it, or hands a failed result to the failure task.
     */
    private fun fetchIpInfo() {
        debugLog("fetchIpInfo start")
        // 更新IP信息显示为"正在查询..."
        binding.tvIpInfo.text = "正在查询归属..."
        binding.tvIpInfo.visibility = View.VISIBLE

        exitIpInfoJob?.cancel()
        exitIpInfoJob = scope.launch {
            try {
                // A response that is already waiting is shown instead of a new lookup
                val pendingResponse = pendingExitIpInfoResponse
                if (pendingResponse != null) {
                    pendingExitIpInfoResponse = null
                    withContext(Dispatchers.Main) {
                        FetchIpInfoCachedTask(this@ConnectionActivity, pendingResponse)(this)
                    }
                    return@launch
                }

                val result = withContext(Dispatchers.IO) {
                    // ExitIpInfoRequest turns a network or state failure into a failed result, which
                    // then takes the failover branch below.
                    ExitIpInfoRequest(this@ConnectionActivity)(this)
                }
                val response = result.getOrNull()
                val currentIp = response?.let { extractIpFromResponse(it) }
                // A lookup counts as successful only if the body is non-blank, contains an IPv4
                // address, and any JSON code field is 200 or absent.
                val success = !response.isNullOrBlank() && currentIp != null && isSuccessfulIpInfoResponse(response)
                val errorMessage = result.exceptionOrNull()?.message.orEmpty()
                val responsePreview = response?.take(200).orEmpty()
                debugLog("fetchIpInfo currentIp=$currentIp ok=$success error=$errorMessage response=$responsePreview")

                if (success) {
                    // Saving the exit values writes preferences, which also triggers the listener
                    // to redraw them from there.
                    rememberExitInfoFromResponse(response!!)
                    withContext(Dispatchers.Main) {
                        FetchIpInfoValidTask(this@ConnectionActivity, response)(this)
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        FetchIpInfoFailureTask(this@ConnectionActivity, result)(this)
                    }
                }
            } catch (e: Exception) {
                debugLog("fetchIpInfo failed: ${e.message}", e)
                withContext(Dispatchers.Main) {
                    FetchIpInfoExceptionTask(this@ConnectionActivity, e)(this)
                }
            }
        }
    }

    private fun showWaitingForHeartbeatExitInfo() {
        if (showHeartbeatExitInfoIfAvailable()) {
            return
        }
        binding.tvIpInfo.text = "已连接，正在等待归属更新..."
        binding.tvIpInfo.setTextColor(getColor(R.color.primary))
        binding.tvIpInfo.visibility = View.VISIBLE
        debugLog("waiting heartbeat exit info")
    }

    /**
     * Returns true if something was shown: the IP with an optional location, or a notice when the
     * status is "missing"; an empty IP with any other status shows nothing and returns false.
     */
    private fun showHeartbeatExitInfoIfAvailable(): Boolean {
        val ip = vpnPrefs.getString(PREF_SK5_EXIT_IP, "")?.trim().orEmpty()
        if (ip.isEmpty()) {
            val status = vpnPrefs.getString(PREF_SK5_EXIT_STATUS, "")?.trim().orEmpty()
            if (status == "missing") {
                binding.tvIpInfo.text = "已连接，后端未返回归属，不影响换IP"
                binding.tvIpInfo.setTextColor(getColor(R.color.primary))
                binding.tvIpInfo.visibility = View.VISIBLE
                debugLog("heartbeat exit info missing")
                return true
            }
            return false
        }

        val location = vpnPrefs.getString(PREF_SK5_EXIT_LOCATION, "")?.trim().orEmpty()
        val info = buildString {
            append("IP:").append(ip)
            if (location.isNotEmpty()) {
                append("  参考地址：").append(location)
            }
        }
        binding.tvIpInfo.text = info
        binding.tvIpInfo.setTextColor(getColor(R.color.primary))
        binding.tvIpInfo.visibility = View.VISIBLE
        debugLog("heartbeat exit info displayed ip=$ip location=$location")
        return true
    }

    internal fun displayExitLookupUnavailable(reason: String?) {
        binding.tvIpInfo.text = "已连接，归属查询失败，不影响换IP功能"
        binding.tvIpInfo.setTextColor(getColor(R.color.primary))
        binding.tvIpInfo.visibility = View.VISIBLE
        debugLog("exit ip lookup unavailable: ${reason.orEmpty()}")
    }

    /**
     * Switches only from a stable connected state with a known node, and only to a different
     * positive node id; otherwise it just logs.
     */
    internal fun switchAfterExitLookupFailure(reason: String?) {
        if (!isConnected || isConnecting || isCancelling || currentConnectedNodeId <= 0) {
            return
        }

        val nextArea = pickSwitchArea()
        if (nextArea == null) {
            debugLog("exit lookup failover no next reason=${reason.orEmpty()}")
            return
        }

        val nextNodeId = pickNodeIdForArea(nextArea, currentConnectedNodeId)
        if (nextNodeId <= 0 || nextNodeId == currentConnectedNodeId) {
            debugLog("exit lookup failover no usable node current=$currentConnectedNodeId actual=$nextNodeId reason=${reason.orEmpty()}")
            return
        }

        debugLog("exit lookup failed, switching current=$currentConnectedNodeId next=$nextNodeId reason=${reason.orEmpty()}")
        binding.tvIpInfo.text = "归属查询失败，正在自动切换线路..."
        applySelectedArea(nextArea, selectedNationwideRandom, nextNodeId)
        areaPreparedForNextConnect = true
        userDisconnected = false
        isSwitchingIp = true
        isConnecting = false
        isConnected = false
        startService(Intent(this, Sk5VpnService::class.java).setAction(ACTION_VPN_DISCONNECT))
        connectVPN()
    }

    /**
     * Blocking lookup for the node stored by the last connect, falling back to selectedNodeId; the
     * URL joins with & if it already has a query, else ?, and the _t timestamp plus no-cache
     * headers prevent cached replies.
     */
    internal fun requestExitIpInfoResponse(): String {
        val nodeId = vpnPrefs.getInt(PREF_SK5_NODE_ID, selectedNodeId)
        if (nodeId <= 0) {
            throw IllegalStateException("线路ID为空")
        }

        val separator = if (AppConfig.IP_INFO_API_URL.contains("?")) "&" else "?"
        val nodeQueryUrl = URL(
            AppConfig.IP_INFO_API_URL +
                separator + "node_id=$nodeId&_t=${System.currentTimeMillis()}"
        )
        debugLog("serverIpLookup start nodeId=$nodeId url=$nodeQueryUrl")
        val connection = nodeQueryUrl.openConnection()
        connection.connectTimeout = 10000
        connection.readTimeout = 10000
        connection.useCaches = false
        connection.setRequestProperty("Accept", "application/json, text/plain, */*")
        connection.setRequestProperty("Cache-Control", "no-cache")
        connection.setRequestProperty("Pragma", "no-cache")
        return connection.getInputStream().bufferedReader().use { it.readText() }
    }

    private fun requestConnectedNodeIpInfoResponse(): String {
        val host = vpnPrefs.getString(KEY_HOSTNAME, "").orEmpty().ifBlank {
            selectedAreaAddress.orEmpty()
        }
        if (host.isBlank()) {
            throw IllegalStateException("线路地址为空")
        }

        val ip = if (isIpv4(host)) {
            host
        } else {
            InetAddress.getByName(host).hostAddress.orEmpty()
        }
        if (ip.isBlank()) {
            throw IllegalStateException("线路IP解析失败")
        }

        debugLog("connected node ip lookup host=$host ip=$ip")
        return requestIpInfoResponseForIp(ip)
    }

    private fun requestIpInfoResponseForIp(ip: String): String {
        val separator = if (AppConfig.IP_INFO_API_URL.contains("?")) "&" else "?"
        val connection = URL(
            AppConfig.IP_INFO_API_URL + separator +
                    "ip=${URLEncoder.encode(ip, "UTF-8")}&_t=${System.currentTimeMillis()}"
        ).openConnection()
        connection.connectTimeout = 10000
        connection.readTimeout = 10000
        connection.useCaches = false
        connection.setRequestProperty("Accept", "application/json, text/plain, */*")
        connection.setRequestProperty("Cache-Control", "no-cache")
        connection.setRequestProperty("Pragma", "no-cache")
        return connection.getInputStream().bufferedReader().use { it.readText() }
    }

    /**
     * The isInitialized checks allow destroy after an onCreate that did not finish; cancelling the
     * scope stops all credential, failover and lookup coroutines.
     */
    override fun onDestroy() {
        super.onDestroy()
        cancelFailoverWatch()
        if (::vpnPrefs.isInitialized && ::connectionListener.isInitialized) {
            vpnPrefs.unregisterOnSharedPreferenceChangeListener(connectionListener)
        }
        scope.cancel()
    }

    private fun isIpv4(value: String): Boolean {
        return Regex("^(?:\\d{1,3}\\.){3}\\d{1,3}$").matches(value)
    }

    /**
     * A top-level "ip" wins, then data.ip, then the first dotted quad in the text; a body that
     * starts with [ cannot be read as an object, so the catch falls back to the regex.
     */
    private fun extractIpFromResponse(response: String): String? {
        val trimmed = response.trim()
        if (trimmed.isEmpty()) return null
        
        return try {
            if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
                val json = Gson().fromJson(trimmed, JsonObject::class.java)
                json.get("ip")?.asString
                    ?: json.get("data")?.asJsonObject?.get("ip")?.asString
                    ?: Regex("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b").find(trimmed)?.value
            } else {
                Regex("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b").find(trimmed)?.value
            }
        } catch (e: Exception) {
            Regex("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b").find(trimmed)?.value
        }
    }

    /**
     * Non-JSON bodies count as success; a JSON object passes when its code is missing, not a
     * primitive, or 200, and unreadable JSON fails.
     */
    private fun isSuccessfulIpInfoResponse(response: String): Boolean {
        val trimmed = response.trim().removePrefix("\uFEFF").trim()
        if (!trimmed.startsWith("{")) return true

        return runCatching {
            val json = Gson().fromJson(trimmed, JsonObject::class.java)
            val code = json.get("code")?.takeIf { it.isJsonPrimitive }?.asInt
            code == null || code == 200
        }.getOrDefault(false)
    }

    /**
     * Strips a BOM and an "IP:" prefix, reads IP and location from top level or data, and shows
     * "IP:… 参考地址：…"; without a location it joins country, province and city, and the text colour
     * depends on whether the result starts with "IP:".
     */
    internal fun parseAndDisplayIpInfo(response: String) {
        try {
            val trimmed = response.trim().removePrefix("\uFEFF").removePrefix("IP:").trim()
            if (trimmed.isEmpty()) {
                binding.tvIpInfo.text = "IP信息为空"
                binding.tvIpInfo.visibility = View.VISIBLE
                return
            }

            val isJson = trimmed.startsWith("{") || trimmed.startsWith("[")
            var ip = ""
            var location = ""
            var country = ""
            var province = ""
            var city = ""

            if (!isJson) {
                ip = extractIpv4(trimmed)
                location = extractLocationText(trimmed)
            } else {
                val json = Gson().fromJson(trimmed, JsonObject::class.java)
                val data = json.get("data")?.takeIf { it.isJsonObject }?.asJsonObject
                ip = json.jsonString("ip", "query", "client_ip", "real_ip", "") ?: data?.jsonString("ip", "query", "client_ip", "real_ip", "") ?: extractIpv4(trimmed)
                location = json.jsonString("location", "addr", "address", "region", "isp") ?: data?.jsonString("location", "addr", "address", "region", "isp") ?: extractLocationText(trimmed)
                country = json.jsonString("country") ?: data?.jsonString("country") ?: ""
                province = json.jsonString("province") ?: data?.jsonString("province") ?: ""
                city = json.jsonString("city") ?: data?.jsonString("city") ?: ""
            }

            val ipInfoText = if (ip.isNotEmpty()) {
                val displayLocation = when {
                    location.isNotEmpty() -> location
                    else -> listOf(country, province, city).filter { it.isNotEmpty() }.joinToString(" ")
                }
                "IP:$ip${if (displayLocation.isNotEmpty()) "  参考地址：$displayLocation" else ""}"
            } else {
                "IP归属查询失败，不影响换IP功能"
            }

            binding.tvIpInfo.text = ipInfoText
            binding.tvIpInfo.setTextColor(
                getColor(if (ipInfoText.startsWith("IP:")) R.color.primary else R.color.disconnected)
            )
            binding.tvIpInfo.visibility = View.VISIBLE
        } catch (e: Exception) {
            val text = response.trim()
            val ip = extractIpv4(text)
            val location = extractLocationText(text)
            if (ip.isNotEmpty()) {
                binding.tvIpInfo.text = "IP:$ip${if (location.isNotEmpty()) "  参考地址：$location" else ""}"
                binding.tvIpInfo.setTextColor(getColor(R.color.primary))
            } else {
                binding.tvIpInfo.text = "IP归属查询失败，不影响换IP功能"
                binding.tvIpInfo.setTextColor(getColor(R.color.disconnected))
            }
            binding.tvIpInfo.visibility = View.VISIBLE
        }
    }

    /**
     * Returns the first dotted-quad match in the text, or an empty string.
     */
    private fun extractIpv4(text: String): String {
        return Regex("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b").find(text)?.value.orEmpty()
    }

    /**
     * Works on raw text too, picking the first quoted location-like field, for example "isp": "X"
     * gives X.
     */
    private fun extractLocationText(text: String): String {
        return Regex("""\"(?:location|addr|address|region|isp)\"\s*:\s*\"([^\"]+)\"""", RegexOption.IGNORE_CASE)
            .find(text)
            ?.groupValues
            ?.getOrNull(1)
            ?.trim()
            .orEmpty()
    }

    /**
     * Regex values are the defaults and JSON fields replace them when present; the status is "ok"
     * with an IP and "missing" without, which showHeartbeatExitInfoIfAvailable reads.
     */
    private fun rememberExitInfoFromResponse(response: String) {
        val trimmed = response.trim().removePrefix("\uFEFF").removePrefix("IP:").trim()
        var ip = extractIpv4(trimmed)
        var location = extractLocationText(trimmed)
        try {
            if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
                val json = Gson().fromJson(trimmed, JsonObject::class.java)
                val data = json.get("data")?.takeIf { it.isJsonObject }?.asJsonObject
                ip = json.jsonString("ip", "query", "client_ip", "real_ip")
                    ?: data?.jsonString("ip", "query", "client_ip", "real_ip")
                    ?: ip
                location = json.jsonString("location", "addr", "address", "region", "isp")
                    ?: data?.jsonString("location", "addr", "address", "region", "isp")
                    ?: location
            }
        } catch (_: Throwable) {
        }
        vpnPrefs.edit()
            .putString(PREF_SK5_EXIT_IP, ip)
            .putString(PREF_SK5_EXIT_LOCATION, location)
            .putString(PREF_SK5_EXIT_STATUS, if (ip.isNotBlank()) "ok" else "missing")
            .apply()
        debugLog("exit info saved ip=$ip location=$location")
    }

    private fun jsonString(obj: JsonObject, key: String): String? = obj.jsonString(key)

    /**
     * Returns the first key whose value is a non-blank primitive, trimmed; numbers come back as
     * their text, and objects, arrays and JSON null are skipped.
     */
    private fun JsonObject.jsonString(vararg keys: String): String? {
        for (key in keys) {
            val value = get(key)
            if (value != null && !value.isJsonNull && value.isJsonPrimitive) {
                val text = value.asString.trim()
                if (text.isNotEmpty()) return text
            }
        }
        return null
    }

    /**
     * The default detail is built when called, so it reflects the flags at that moment; the text
     * is always saved to preferences even when no dialog is shown.
     */
    private fun showConnectDebugDialog(
        userMessage: String,
        detail: String = buildActivityDebugError("connect_failed", userMessage),
        throwable: Throwable? = null
    ) {
        // 详细信息始终保存为调试错误；弹窗只在调试开关打开时显示
        lastConnectDebugDialogText = if (throwable == null) detail else "$detail\n${throwable.stackTraceToString()}"
        vpnPrefs.edit().putString(PREF_SK5_DEBUG_ERROR, lastConnectDebugDialogText).apply()
        if (!SHOW_CONNECT_DEBUG_DIALOG || isFinishing || isDestroyed) return
        AlertDialog.Builder(this)
            .setTitle(userMessage)
            .setMessage(lastConnectDebugDialogText)
            .setNegativeButton("关闭", null)
            .setPositiveButton("复制") { _, _ -> copyConnectDebugText(lastConnectDebugDialogText) }
            .show()
    }

    /**
     * Values from one credential reply; port and heartbeat already carry their fallbacks, and
     * planExpireAt may be empty.
     */
    internal data class Sk5Credential(
        val sessionId: String,
        val clientId: String,
        val host: String,
        val port: Int,
        val username: String,
        val password: String,
        val heartbeatInterval: Int,
        val planExpireAt: String
    )
}
