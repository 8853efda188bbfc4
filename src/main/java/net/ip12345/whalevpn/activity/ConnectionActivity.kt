package net.ip12345.whalevpn.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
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

class ConnectionActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_TYPE = "extra_type"
        const val EXTRA_ACCOUNT = "extra_account"
        const val EXTRA_PASSWORD = "extra_password"
        const val EXTRA_EXPIRE_AT = "extra_expire_at"
        const val EXTRA_REFRESH_LOGIN_ACCOUNT = "extra_refresh_login_account"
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
         * Counted in characters, not bytes.
         */
        private const val DEBUG_LOG_TAIL_CHARS = 12_000
        private const val DEVICE_BUSY_MESSAGE = "您有设备占线中，请等待90秒后再试。"
        /**
         * Entry 0 is blank, and indices 1..12 hold the step labels.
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
    }

    internal var isConnected = false
    internal var isConnecting = false
    private var isCancelling = false
    private var isSwitchingIp = false
    private var credentialJob: Job? = null
    private var failoverJob: Job? = null
    private var exitIpInfoJob: Job? = null
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling its siblings or the scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    private lateinit var binding: ActivityConnectionBinding
    private lateinit var vpnPrefs: SharedPreferences
    private var prefs: SharedPreferences? = null
    private var rawNodesJson: JsonObject? = null

    private var cachedAreas: JsonArray? = null
    private var initialSelectionChanged = false
    private var userDisconnected = false
    private var realNamePromptShowing = false
    private var currentConnectedNodeId = 0
    private var pendingExitIpInfoResponse: String? = null
    private var connectionListener: SharedPreferences.OnSharedPreferenceChangeListener? = null

    private var areaSelectionLauncher: ActivityResultLauncher<Intent>? = null
    private var purchaseLauncher: ActivityResultLauncher<Intent>? = null
    private var vpnPreparationLauncher: ActivityResultLauncher<Intent>? = null

    private var selectedType = ""
    private var selectedNodeId = 0
    private var selectedAreaName: String? = null
    private var selectedAreaAddress: String? = null
    private var selectedAreaPort: String? = null
    private var selectedAreaCityName: String? = null
    private var selectedNationwideRandom = true
    private var planUpdated = false
    private var areaPreparedForNextConnect = false
    private val attemptedNodeIds = mutableSetOf<Int>()

    private val randomQueues = mutableMapOf<String, List<JsonObject>>()

    private val recentRandomNodeIds = ArrayDeque<Int>()

    private var currentConnectedCityName: String = ""

    private var lastConnectDebugDialogText: String = ""


    /**
     * Replacements run in order on the result of the previous one, and only a single trailing
     * digit is rewritten: "X3" becomes "XC", "X12" becomes "X1B", and "X10" stays as it is because
     * 0 is outside 1..9.
     */
    private fun transformAreaName(name: String): String {
        var r = name
        r = r.replace("混合", "随机")
        r = r.replace("大宽带", "自营")
        r = r.replace("大带宽", "自营")
        r = r.replace("大宽度", "自营")
        // A trailing digit 1..9 becomes the letter A..I
        r = r.replace(Regex("(\\d)$")) {
            // The match is always exactly one digit, so the fallback to 0 only means "leave
            // unchanged".
            val n = it.value.toIntOrNull() ?: 0
            if (n in 1..9) ('A' + n - 1).toString() else it.value
        }
        return r
    }

    private fun debugLogFile(): File {
        // getExternalFilesDir returns null when shared storage is unavailable, and the log then
        // lives in internal storage. Reset, append and read all go through this method, so they
        // use the same path.
        val dir = getExternalFilesDir(null) ?: filesDir
        return File(dir, "whale_android_connect.log")
    }

    /**
     * writeText truncates the file, so this discards earlier entries before the header is written.
     * Failures are ignored, and the following debugLog still tries to append.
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
     * Opens the file in append mode on every call, and any I/O error is swallowed so logging can
     * never throw into the caller.
     */
    private fun debugLog(message: String, throwable: Throwable? = null) {
        runCatching {
            // SimpleDateFormat is not thread-safe, so a fresh instance per call avoids sharing one
            // across threads.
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
     * This reads vpnPrefs, which is lateinit, so it must not be called before vpnPrefs is
     * assigned. Null preference strings are printed as empty. The log tail is appended last and
     * only when it is not blank.
     */
    private fun buildActivityDebugError(stage: String, userMessage: String, throwable: Throwable? = null): String {
        val logFile = debugLogFile()
        val sb = StringBuilder()
        sb.appendLine("time=${SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(Date())}")
        sb.appendLine("source=ConnectionActivity")
        sb.appendLine("stage=$stage")
        sb.appendLine("userMessage=$userMessage")
        sb.appendLine("appVersion=2026.1.196")
        sb.appendLine("android=${Build.VERSION.RELEASE} sdk=${Build.VERSION.SDK_INT}")
        sb.appendLine("device=${Build.MANUFACTURER} ${Build.MODEL}")
        sb.appendLine("selectedType=$selectedType")
        sb.appendLine("selectedNodeId=$selectedNodeId")
        sb.appendLine("selectedAreaName=${selectedAreaName ?: ""}")
        sb.appendLine("selectedAreaHost=${selectedAreaAddress ?: ""}:${selectedAreaPort ?: ""}")
        sb.appendLine("vpnHost=${vpnPrefs.getString("HOME_HOSTNAME", "") ?: ""}:${vpnPrefs.getString("SSL_PORT", "") ?: ""}")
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
     * The whole file is read into memory and only the last 12,000 characters are kept. For
     * example, a 15,000-character log yields characters 3,000 through 14,999. A missing or
     * unreadable file yields "" instead of throwing.
     */
    private fun readDebugLogTail(): String {
        return runCatching {
            val text = debugLogFile().readText(Charsets.UTF_8)
            if (text.length > DEBUG_LOG_TAIL_CHARS) text.takeLast(DEBUG_LOG_TAIL_CHARS) else text
        }.getOrDefault("")
    }
}
