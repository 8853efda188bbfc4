package net.ip12345.whalevpn.activity

import android.content.Intent
import android.content.SharedPreferences
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonObject
import java.net.InetAddress
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.ip12345.whalevpn.AppConfig
import net.ip12345.whalevpn.R
import net.ip12345.whalevpn.databinding.ActivityConnectionBinding
import net.ip12345.whalevpn.service.ACTION_VPN_DISCONNECT
import net.ip12345.whalevpn.service.Sk5VpnService

class ConnectionActivity : AppCompatActivity() {
    /**
     * SupervisorJob keeps one failed lookup from cancelling the other coroutines in this scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    private lateinit var vpnPrefs: SharedPreferences
    private lateinit var binding: ActivityConnectionBinding
    private var exitIpInfoJob: Job? = null
    private var isConnected = false
    private var isConnecting = false
    private var isCancelling = false
    private var currentConnectedNodeId = 0
    private var isSwitchingIp = false
    private var userDisconnected = false
    private var areaPreparedForNextConnect = false
    private var selectedNationwideRandom = true
    private var selectedAreaAddress: String? = null
    private var selectedNodeId: Int = 0
    private var pendingExitIpInfoResponse: String? = null

    private fun fetchIpInfo() {
        debugLog("fetchIpInfo start")
        // 更新IP信息显示为"正在查询..."
        binding.tvIpInfo.text = "正在查询归属..."
        binding.tvIpInfo.visibility = View.VISIBLE

        // Cancel any earlier lookup so only the newest one writes to tvIpInfo.
        exitIpInfoJob?.cancel()
        exitIpInfoJob = scope.launch {
            try {
                // A response that is already waiting is shown instead of a new lookup
                val pendingResponse = pendingExitIpInfoResponse
                if (pendingResponse != null) {
                    // Cleared before it is shown, so a waiting response is used only once.
                    pendingExitIpInfoResponse = null
                    withContext(Dispatchers.Main) {
                        binding.tvIpInfo.text = "IP:${extractIpFromResponse(pendingResponse).orEmpty()}"
                        binding.tvIpInfo.setTextColor(getColor(R.color.primary))
                        binding.tvIpInfo.visibility = View.VISIBLE
                    }
                    return@launch
                }

                val result = withContext(Dispatchers.IO) {
                    // runCatching turns a network or state failure into a failed result, which
                    // then takes the failover branch below.
                    runCatching { requestExitIpInfoResponse() }
                }
                val response = result.getOrNull()
                val currentIp = response?.let { extractIpFromResponse(it) }
                // Success needs a non-blank body, a parsable IP and a success check on the body.
                val success = !response.isNullOrBlank() && currentIp != null && isSuccessfulIpInfoResponse(response)
                val errorMessage = result.exceptionOrNull()?.message.orEmpty()
                val responsePreview = response?.take(200).orEmpty()
                debugLog("fetchIpInfo currentIp=$currentIp ok=$success error=$errorMessage response=$responsePreview")

                if (success) {
                    // response is non-null here because success requires it.
                    rememberExitInfoFromResponse(response!!)
                    withContext(Dispatchers.Main) {
                        binding.tvIpInfo.text = "IP:${extractIpFromResponse(response).orEmpty()}"
                        binding.tvIpInfo.setTextColor(getColor(R.color.primary))
                        binding.tvIpInfo.visibility = View.VISIBLE
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        val reason = result.exceptionOrNull()?.message
                        displayExitLookupUnavailable(reason)
                        switchAfterExitLookupFailure(reason)
                    }
                }
            } catch (e: Exception) {
                debugLog("fetchIpInfo failed: ${e.message}", e)
                withContext(Dispatchers.Main) {
                    displayExitLookupUnavailable(e.message)
                    switchAfterExitLookupFailure(e.message)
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
     * Returns true when tvIpInfo was filled. An empty IP with status "missing" also counts as
     * shown; any other empty IP returns false so the caller shows the waiting text.
     */
    private fun showHeartbeatExitInfoIfAvailable(): Boolean {
        val ip = vpnPrefs.getString("sk5_exit_ip", "")?.trim().orEmpty()
        if (ip.isEmpty()) {
            val status = vpnPrefs.getString("sk5_exit_status", "")?.trim().orEmpty()
            if (status == "missing") {
                binding.tvIpInfo.text = "已连接，后端未返回归属，不影响换IP"
                binding.tvIpInfo.setTextColor(getColor(R.color.primary))
                binding.tvIpInfo.visibility = View.VISIBLE
                debugLog("heartbeat exit info missing")
                return true
            }
            return false
        }

        val location = vpnPrefs.getString("sk5_exit_location", "")?.trim().orEmpty()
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

    private fun displayExitLookupUnavailable(reason: String?) {
        binding.tvIpInfo.text = "已连接，归属查询失败，不影响换IP功能"
        binding.tvIpInfo.setTextColor(getColor(R.color.primary))
        binding.tvIpInfo.visibility = View.VISIBLE
        debugLog("exit ip lookup unavailable: ${reason.orEmpty()}")
    }

    private fun switchAfterExitLookupFailure(reason: String?) {
        // Fail over only from a settled connection with a known node, never while connecting or
        // cancelling.
        if (!isConnected || isConnecting || isCancelling || currentConnectedNodeId <= 0) {
            return
        }

        val nextArea = pickSwitchArea()
        if (nextArea == null) {
            debugLog("exit lookup failover no next reason=${reason.orEmpty()}")
            return
        }

        val nextNodeId = pickNodeIdForArea(nextArea, currentConnectedNodeId)
        // The same node as the current one would just reconnect to it, so that counts as no
        // switch.
        if (nextNodeId <= 0 || nextNodeId == currentConnectedNodeId) {
            debugLog("exit lookup failover no usable node current=$currentConnectedNodeId actual=$nextNodeId reason=${reason.orEmpty()}")
            return
        }

        debugLog("exit lookup failed, switching current=$currentConnectedNodeId next=$nextNodeId reason=${reason.orEmpty()}")
        binding.tvIpInfo.text = "归属查询失败，正在自动切换线路..."
        applySelectedArea(nextArea, selectedNationwideRandom, nextNodeId)
        // These flags are set before the disconnect intent and connectVPN so the reconnect is
        // marked as a switch, not a user disconnect.
        areaPreparedForNextConnect = true
        userDisconnected = false
        isSwitchingIp = true
        isConnecting = false
        isConnected = false
        startService(Intent(this, Sk5VpnService::class.java).setAction(ACTION_VPN_DISCONNECT))
        connectVPN()
    }

    private fun requestExitIpInfoResponse(): String {
        // The stored node ID wins, and selectedNodeId is only the fallback. A value of zero or
        // less aborts the lookup.
        val nodeId = vpnPrefs.getInt("sk5_node_id", selectedNodeId)
        if (nodeId <= 0) {
            throw IllegalStateException("线路ID为空")
        }

        // Example: a base URL without "?" gets "?node_id=5&_t=…", and one that already has a query
        // gets "&node_id=5&_t=…".
        val separator = if (AppConfig.IP_INFO_API_URL.contains("?")) "&" else "?"
        val nodeQueryUrl = URL(
            AppConfig.IP_INFO_API_URL +
                separator + "node_id=$nodeId&_t=${System.currentTimeMillis()}"
        )
        debugLog("serverIpLookup start nodeId=$nodeId url=$nodeQueryUrl")
        val connection = nodeQueryUrl.openConnection()
        // Each limit is 10 seconds, so a dead server fails in about 10 s to connect plus up to 10
        // s to read.
        connection.connectTimeout = 10000
        connection.readTimeout = 10000
        connection.useCaches = false
        connection.setRequestProperty("Accept", "application/json, text/plain, */*")
        connection.setRequestProperty("Cache-Control", "no-cache")
        connection.setRequestProperty("Pragma", "no-cache")
        // For HTTP, an error status makes getInputStream throw. use closes the reader on success
        // and on failure.
        return connection.getInputStream().bufferedReader().use { it.readText() }
    }

    private fun requestConnectedNodeIpInfoResponse(): String {
        // The saved hostname is preferred, and selectedAreaAddress is used only when it is blank.
        val host = vpnPrefs.getString("HOME_HOSTNAME", "").orEmpty().ifBlank {
            selectedAreaAddress.orEmpty()
        }
        if (host.isBlank()) {
            throw IllegalStateException("线路地址为空")
        }

        // An IPv4 literal skips DNS. Any other host is resolved with a blocking lookup, which
        // throws if the name cannot be resolved.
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

}
