package net.ip12345.whalevpn.activity

import android.content.Intent
import android.content.SharedPreferences
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonObject
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.ip12345.whalevpn.R
import net.ip12345.whalevpn.databinding.ActivityConnectionBinding
import net.ip12345.whalevpn.service.ACTION_VPN_DISCONNECT
import net.ip12345.whalevpn.service.Sk5VpnService

class ConnectionActivity : AppCompatActivity() {

    private lateinit var binding: ActivityConnectionBinding
    private lateinit var prefs: SharedPreferences
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    // 状态
    var isConnected = false
    var isConnecting = false
    private var isSwitchingIp = false          // ★ 自动切换线路中

    // 选择信息
    private var selectedType = ""
    private var selectedAreaName: String? = null
    private var selectedAreaCityName: String? = null  // 城市名
    private var selectedAreaAddress: String? = null
    private var selectedAreaPort: String? = null
    private var selectedNodeId: Int = 0
    private var selectedNationwideRandom: Boolean = true
    private val attemptedNodeIds = mutableSetOf<Int>()
    private val recentRandomNodeIds = ArrayDeque<Int>()
    private var areaPreparedForNextConnect = false
    private var failoverJob: Job? = null

    // ============================================================
    // applySelectedArea：将选中的地区和节点信息应用到选择状态和 UI
    // ============================================================
    private fun applySelectedArea(area: JsonObject, keepNationwideRandom: Boolean, forcedNodeId: Int) {
        selectedAreaAddress     = area.get("address")?.asString
        selectedAreaPort        = area.get("port")?.asInt?.toString()
        selectedAreaName        = transformAreaName(area.get("name")?.asString ?: "")
        selectedAreaCityName    = if (keepNationwideRandom) "" else area.get("city_name")?.asString
        // Node id priority is the forcedNodeId argument, then the area's forced_node_id, then its
        // node_id, else 0; values of zero or below are skipped.
        selectedNodeId          = forcedNodeId.takeIf { it > 0 }
            ?: area.get("forced_node_id")?.asInt?.takeIf { it > 0 }
            ?: area.get("node_id")?.asInt ?: 0
        rawNodeById(selectedNodeId)?.let { node ->
            selectedAreaAddress = node.get("host")?.asString ?: selectedAreaAddress
            // The node's port wins over the area's, and a missing or non-positive result leaves
            // the port null. For example, node port absent and area "443" gives "443".
            selectedAreaPort = (node.get("port")?.asInt ?: selectedAreaPort?.toIntOrNull() ?: 0)
                .takeIf { it > 0 }
                ?.toString()
            if (!keepNationwideRandom) {
                selectedAreaCityName = node.get("city_name")?.asString?.takeIf { it.isNotBlank() } ?: selectedAreaCityName
            }
        }
        // Without ip_type, the current type is kept: "1" maps to 2 and back to "1", and anything
        // else maps to 1 and becomes "3".
        val node_type = area.get("ip_type")?.asInt ?: if (selectedType == "1") 2 else 1
        // 全国随机时保留当前的 VPN 类型，否则按节点 IP 类型设置
        if (!keepNationwideRandom) {
            selectedType = if (node_type == 2) "1" else "3"
        }
        selectedNationwideRandom = keepNationwideRandom
        prefs.edit().putString("type", selectedType).apply()
        debugLog("applySelectedArea keepRandom=$keepNationwideRandom selectedType=$selectedType targetIpType=${currentIpType()} name=${selectedAreaName.orEmpty()} city=${selectedAreaCityName.orEmpty()} node=$selectedNodeId nodeInfo=${nodeDebugLabel(selectedNodeId)}")

        binding.tvSelectedArea.text = if (selectedNationwideRandom) "全国随机" else selectedAreaName
        binding.tvSelectedArea.setTextColor(getColor(android.R.color.white))
    }

    private fun rememberRandomNode(nodeId: Int) {
        if (nodeId <= 0) return
        recentRandomNodeIds.remove(nodeId)
        recentRandomNodeIds.addFirst(nodeId)
        // Keeps the five most recently used nodes, newest first. A repeated id moves to the front
        // instead of being duplicated.
        while (recentRandomNodeIds.size > 5) recentRandomNodeIds.removeLast()
        debugLog("recentRandom=${recentRandomNodeIds.joinToString(",")}")
    }

    private fun shouldFailoverForMessage(message: String): Boolean {
        if (message.isBlank()) return false
        // Real-name, device-busy, plan and expiry messages mean switching lines would not help, so
        // they never trigger failover.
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

    private fun startFailoverWatch() {
        cancelFailoverWatch()
        failoverJob = scope.launch {
            delay(10_000)
            // Fires only if the attempt is still pending after 10 seconds.
            if (isConnecting && !isConnected) {
                tryAutoFailover("连接超时")
            }
        }
    }

    private fun tryAutoFailover(reason: String) {
        debugLog("tryAutoFailover reason=$reason selectedNodeId=$selectedNodeId attempted=${attemptedNodeIds.joinToString(",")}")
        // Records the failed node before picking, so the same node is excluded from the next
        // choice.
        if (selectedNodeId > 0) attemptedNodeIds.add(selectedNodeId)
        // Stops the pending timeout so it cannot fire a second failover while switching.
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
        startService(Intent(this, Sk5VpnService::class.java).setAction(ACTION_VPN_DISCONNECT))
        applySelectedArea(next, selectedNationwideRandom, nextNodeId)
        areaPreparedForNextConnect = true
        // Both flags are cleared before connectVPN so the new attempt starts from a disconnected
        // state.
        isConnecting = false
        isConnected = false
        connectVPN()
    }

    /**
     * During nationwide random the city name is empty, because applySelectedArea blanks it.
     */
    private fun pickFailoverArea(): JsonObject? = pickAreaForCurrentSelection("failover", attemptedNodeIds, selectedAreaCityName.orEmpty())

}
