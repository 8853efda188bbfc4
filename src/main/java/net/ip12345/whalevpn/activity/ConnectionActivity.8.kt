package net.ip12345.whalevpn.activity

import android.content.Intent
import android.content.SharedPreferences
import android.net.VpnService
import android.os.Build
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.ip12345.whalevpn.R
import net.ip12345.whalevpn.databinding.ActivityConnectionBinding
import net.ip12345.whalevpn.preference.OscPrefKey
import net.ip12345.whalevpn.preference.accessor.setIntPrefValue
import net.ip12345.whalevpn.preference.accessor.setStringPrefValue
import net.ip12345.whalevpn.service.ACTION_VPN_CONNECT
import net.ip12345.whalevpn.service.Sk5VpnService

class ConnectionActivity : AppCompatActivity() {

    companion object {
        private const val KEY_HOSTNAME = "HOME_HOSTNAME"
        private const val KEY_USERNAME = "HOME_USERNAME"
        private const val KEY_PASSWORD = "HOME_PASSWORD"
        private const val KEY_SSL_PORT = "SSL_PORT"
        private const val KEY_AUTH_PROTOCOLS = "PPP_AUTH_PROTOCOLS"
        private const val KEY_SK5_SESSION_ID = "sk5_session_id"
        private const val KEY_SK5_CLIENT_ID = "sk5_client_id"
        private const val KEY_SK5_HEARTBEAT_INTERVAL = "sk5_heartbeat_interval"
        private const val KEY_SK5_NODE_ID = "sk5_node_id"
        private const val KEY_SK5_NODE_HOST = "sk5_node_host"
        private const val KEY_SK5_EXIT_IP = "sk5_exit_ip"
        private const val KEY_SK5_EXIT_LOCATION = "sk5_exit_location"
        private const val KEY_SK5_EXIT_STATUS = "sk5_exit_status"
        private const val KEY_SK5_DEBUG_ERROR = "sk5_debug_error"
        private const val KEY_CURRENT_EXPIRE_AT = "current_expire_at"
    }

    private lateinit var binding: ActivityConnectionBinding
    private lateinit var prefs: SharedPreferences
    private lateinit var vpnPrefs: SharedPreferences
    /**
     * SupervisorJob keeps one failed child from cancelling the scope. Main lets the coroutines
     * update views directly.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    private var planUpdated = false
    private var isConnecting = false
    private var isCancelling = false
    private var isSwitchingIp = false
    private var userDisconnected = false
    private var selectedAreaName: String? = null
    private var selectedNodeId = 0
    private var exitIpInfoJob: Job? = null
    private var credentialJob: Job? = null
    private var pendingExitIpInfoResponse: String? = null
    private var lastConnectDebugDialogText: String? = ""
    private lateinit var vpnPreparationLauncher: ActivityResultLauncher<Intent>
    private var initialSelectionChanged = false
    private var areaPreparedForNextConnect = false

    private fun connectVPN() {
        try {
            debugLog("connectVPN enter areaPrepared=$areaPreparedForNextConnect selectedNodeId=$selectedNodeId selectedName=$selectedAreaName")
            // Stops an exit IP lookup from the previous connection so its result cannot overwrite
            // the new status.
            exitIpInfoJob?.cancel()
            exitIpInfoJob = null
            // One-shot flag: consumed here, so the following connect prepares the area again.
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
            val breatheAnimation = AnimationUtils.loadAnimation(this, R.anim.breathe)
            binding.logoImage.startAnimation(breatheAnimation)
            // Step and error values are reset so progress left from the previous attempt is not
            // read as this one.
            setIntPrefValue(0, OscPrefKey.CONNECTION_STEP, vpnPrefs)
            setStringPrefValue("", OscPrefKey.ERROR_MESSAGE, vpnPrefs)
            vpnPrefs.edit().putString(KEY_SK5_DEBUG_ERROR, "").apply()
            lastConnectDebugDialogText = ""
            initialSelectionChanged = true
            // Only the latest connect attempt may write credentials into vpnPrefs; any earlier
            // request still in flight is cancelled.
            credentialJob?.cancel()
            // Snapshot of the field taken at tap time, so the credential request uses the node
            // chosen then even if the selection changes while it runs.
            val selectedNodeId = selectedNodeId
            credentialJob = scope.launch {
                try {
                    debugLog("connect coroutine start selectedNodeId=$selectedNodeId")
                    binding.tvIpInfo.text = "正在认证中..."
                    val credential = withContext(Dispatchers.IO) {
                        requestCredential(this@ConnectionActivity, selectedNodeId)
                    }
                    val host = credential.host
                    val sslPort = credential.port
                    debugLog("credential ok session=${credential.sessionId} node=${this@ConnectionActivity.selectedNodeId} host=$host:$sslPort userLen=${credential.username.length} heartbeat=${credential.heartbeatInterval}")
                    // All connection settings go into one editor and one apply, so they are never
                    // split between two credentials. Exit info from the previous connection is
                    // cleared. A heartbeat of zero or less falls back to 15, e.g. 0 becomes 15.
                    vpnPrefs.edit()
                        .putString(KEY_HOSTNAME, host)
                        .putString(KEY_USERNAME, credential.username)
                        .putString(KEY_PASSWORD, credential.password)
                        .putString(KEY_SSL_PORT, sslPort.toString())
                        .putString(KEY_SK5_SESSION_ID, credential.sessionId)
                        .putString(KEY_SK5_CLIENT_ID, credential.clientId)
                        .putInt(KEY_SK5_HEARTBEAT_INTERVAL, credential.heartbeatInterval.takeIf { it > 0 } ?: 15)
                        .putInt(KEY_SK5_NODE_ID, this@ConnectionActivity.selectedNodeId)
                        .putString(KEY_SK5_NODE_HOST, host)
                        .remove(KEY_SK5_EXIT_IP)
                        .remove(KEY_SK5_EXIT_LOCATION)
                        .remove(KEY_SK5_EXIT_STATUS)
                        .putStringSet(KEY_AUTH_PROTOCOLS, setOf("MSCHAPv2"))
                        .apply()
                    pendingExitIpInfoResponse = null
                    // A blank expiry keeps the stored value instead of clearing it.
                    if (credential.planExpireAt.isNotBlank()) {
                        planUpdated = true
                        prefs.edit().putString(KEY_CURRENT_EXPIRE_AT, credential.planExpireAt).apply()
                    }
                    // A null result means VPN permission is already granted; otherwise the
                    // returned intent asks the user for consent.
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
                    // Undoes any failover watch left armed before the failure.
                    cancelFailoverWatch()
                    debugLog("connect coroutine failed: ${error.message}", error)
                    isConnecting = false
                    isSwitchingIp = false
                    resetConnectionUI()
                    val rawMessage = normalizeAuthMessage(error.message ?: "连接账号获取失败")
                    // Checked in this order, so a message that matches both busy and real-name
                    // text is treated as busy.
                    when {
                        isDeviceBusyMessage(rawMessage) -> {
                            binding.tvIpInfo.text = "您有设备占线中，请等待90秒后再试。"
                            binding.tvIpInfo.setTextColor(getColor(android.R.color.holo_red_dark))
                        }
                        isRealNameMessage(rawMessage) -> {
                            binding.tvIpInfo.text = "\u7481\u3088\u7609\u6fb6\u8fab\u89e6\u951b?message"
                            binding.tvIpInfo.setTextColor(getColor(android.R.color.holo_red_dark))
                            showRealNamePrompt()
                        }
                        shouldFailoverForMessage(rawMessage) -> {
                            // Set back to true after the reset above because failover continues
                            // the same attempt.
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

    private fun startVpnService() {
        debugLog("startVpnService selectedNodeId=$selectedNodeId host=${vpnPrefs.getString(KEY_HOSTNAME, "")}:${vpnPrefs.getString(KEY_SSL_PORT, "")}")
        // Armed before the service starts and cancelled again if the start throws.
        startFailoverWatch()
        val intent = Intent(this, Sk5VpnService::class.java).setAction(ACTION_VPN_CONNECT)
        try {
            // From API 26, startForegroundService is required to start the service while the app
            // may be in the background.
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
        // Plain substring matching: "429" also matches any longer number containing it, e.g.
        // "14290".
        return message.contains("占线") ||
            message.contains("90秒") ||
            message.contains("设备数") ||
            message.contains("可用设备") ||
            message.contains("429")
    }

    private fun isRealNameMessage(message: String): Boolean {
        // "real" matches in any letter case anywhere in the message.
        return message.contains("实名") ||
            message.contains("实名认证") ||
            message.contains("real", ignoreCase = true)
    }
}
