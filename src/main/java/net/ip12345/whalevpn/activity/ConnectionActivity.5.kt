package net.ip12345.whalevpn.activity

import android.content.Intent
import android.content.SharedPreferences
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.CancellationException
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.ip12345.whalevpn.R
import net.ip12345.whalevpn.Sk5HomeData
import net.ip12345.whalevpn.databinding.ActivityConnectionBinding
import net.ip12345.whalevpn.service.ACTION_VPN_DISCONNECT
import net.ip12345.whalevpn.service.Sk5VpnService

class ConnectionActivity : AppCompatActivity() {

    private lateinit var binding: ActivityConnectionBinding
    private lateinit var prefs: SharedPreferences
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    private var selectedAreaPort: String? = null
    private var selectedAreaName: String? = null
    private var selectedAreaCityName: String? = null
    private var selectedNodeId: Int = 0
    private var currentConnectedNodeId: Int = 0
    private var currentConnectedCityName: String = ""
    private var isSwitchingIp: Boolean = false
    private var userDisconnected: Boolean = false

    private var isConnected = false
    private var isConnecting = false
    private var selectedType = ""
    private var selectedAreaAddress: String? = null
    private var selectedNationwideRandom = true
    private val attemptedNodeIds = mutableSetOf<Int>()
    private val randomQueues = mutableMapOf<String, List<com.google.gson.JsonObject>>()
    private val recentRandomNodeIds = ArrayDeque<Int>()
    private var cachedAreas: com.google.gson.JsonArray? = null
    private var rawNodesJson: com.google.gson.JsonObject? = null
    private var areaPreparedForNextConnect: Boolean = false
    
    // ==================== 城市合并显示 ====================

    private fun mergeCityAreasForDisplay(
        areas: com.google.gson.JsonArray,
        targetIpType: Int
    ): com.google.gson.JsonArray {
        // Only IP type 1 is merged by city; any other type gets the input array back unchanged.
        if (targetIpType != 1) {
            return areas
        }

        // A linked map keeps cities in first-seen order, so the merged list follows the order of
        // the input.
        val grouped = linkedMapOf<String, MutableList<com.google.gson.JsonObject>>()
        for (i in 0 until areas.size()) {
            val area = areas[i].asJsonObject
            grouped.getOrPut(cityKey(area)) { mutableListOf() }.add(area)
        }

        val result = com.google.gson.JsonArray()
        var collapseGroup = 1

        for ((cityKey, cityAreas) in grouped) {
            // The representative has the lowest collapse_count, with a missing count treated as
            // 999. Ties go to the lowest ping, and a missing ping sorts last.
            val representative = cityAreas.minWithOrNull(
                compareBy<com.google.gson.JsonObject>(
                    { it.get("collapse_count")?.asInt ?: 999 },
                    { it.get("ping")?.asInt ?: Int.MAX_VALUE }
                )
            ) ?: continue
            // The linked set drops duplicate IDs and keeps first-seen order; IDs of 0 or below are
            // skipped. For example, one area with collapse_node_ids [5,7] and node_id 7 plus
            // another with node_id 9 gives {5,7,9}: node_id 5, collapse_count 3.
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

            val merged = com.google.gson.JsonObject()
            merged.addProperty("node_id", collapseNodeIds.firstOrNull() ?: representative.get("node_id")?.asInt ?: 0)
            merged.addProperty("name", cityKey)
            merged.addProperty("region_name", cityKey)
            merged.addProperty("city_name", cityKey)
            merged.addProperty("ip_type", representative.get("ip_type")?.asInt ?: targetIpType)
            merged.addProperty("supplier_id", representative.get("supplier_id")?.asInt ?: 0)
            merged.addProperty("collapse_group", collapseGroup++)
            // The count is never below 1, even when no positive IDs were found.
            merged.addProperty("collapse_count", collapseNodeIds.size.coerceAtLeast(1))
            val mergedChildIds = com.google.gson.JsonArray()
            collapseNodeIds.forEach { mergedChildIds.add(it) }
            merged.add("collapse_node_ids", mergedChildIds)
            merged.addProperty("address", representative.get("address")?.asString ?: "")
            merged.addProperty("port", representative.get("port")?.asInt ?: 9125)
            // The city ping is the smallest positive ping among its areas, or 0 when none is
            // positive.
            merged.addProperty("ping", cityAreas.mapNotNull { it.get("ping")?.asInt }.filter { it > 0 }.minOrNull() ?: 0)
            result.add(merged)
        }
        return result
    }

    private fun rebuildCachedAreasForSelectedType() {
        val nodes = rawNodesJson ?: return
        cachedAreas = normalizeSk5Nodes(nodes)
        // The queues and recent IDs were built from the previous area list, so they are dropped
        // with it.
        randomQueues.clear()
        recentRandomNodeIds.clear()
    }

    private fun currentIpType(): Int {
        // A selectedType of "1" maps to IP type 2; every other value, including "", maps to 1.
        return if (selectedType == "1") 2 else 1
    }

    private fun cityKey(area: com.google.gson.JsonObject): String {
        // Blank names fall through to the next field. The last resort is the node_id as text ("0"
        // when it is absent), so such areas share one group per ID.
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
                // When latest returns null, the value from load is used.
                val json = Sk5HomeData.lines.latest(token) ?: initial
                val ipType = currentIpType()
                val normalized = withContext(Dispatchers.Default) {
                    normalizeSk5Nodes(json, ipType)
                }
                // Drop the result if the user logged out or switched accounts meanwhile
                if (token != prefs.getString("login_token", "")) return@launch
                updatePlanExpireFromNodes(json)
                // Identity check: if a different snapshot was already stored by another load, this
                // older result is discarded.
                if (rawNodesJson != null && rawNodesJson !== json) return@launch
                rawNodesJson = json
                // The background result is reused only if the IP type did not change while it ran;
                // otherwise the nodes are normalized again here.
                cachedAreas = if (ipType == currentIpType()) normalized else normalizeSk5Nodes(json)
                showPreloadedArea()
            } catch (e: Exception) {
                // Cancellation is rethrown so scope cancellation is not shown to the user as a
                // load failure.
                if (e is CancellationException) throw e
                binding.tvSelectedArea.text = getString(R.string.select_area)
                binding.tvSelectedArea.setTextColor(getColor(android.R.color.white))
            }
        }
    }

    private fun showPreloadedArea() {
        // An area is auto-picked only when nothing is selected and nationwide random is off. It is
        // the first nested area, across all cities, with a non-blank address.
        if (selectedAreaAddress == null && !selectedNationwideRandom) {
            val firstArea = cachedAreas
                ?.asSequence()
                ?.flatMap { city ->
                    city.asJsonObject.getAsJsonArray("areas")?.asSequence() ?: emptySequence()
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

        binding.tvSelectedArea.text = when {
            selectedNationwideRandom -> "全国随机"
            selectedAreaAddress != null -> selectedAreaName
            else -> getString(R.string.select_area)
        }
        binding.tvSelectedArea.setTextColor(getColor(android.R.color.white))
    }

    // ==================== VPN ====================

    private fun switchIp() {
        // A switch is ignored while a connection attempt is in progress.
        if (isConnecting) return
        debugLog("switchIp currentConnectedNodeId=$currentConnectedNodeId currentCity=$currentConnectedCityName")
        // The attempted set restarts on each switch, seeded with the current node so it is not
        // picked again.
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
        val nodeId = pickNodeIdForArea(next, currentConnectedNodeId)
        debugLog("switchIp next=${next.get("name")?.asString} node=${next.get("node_id")?.asInt} actualNodeId=$nodeId")
        applySelectedArea(next, selectedNationwideRandom, nodeId)
        // The new area is applied and the state reset to disconnected before the stop intent and
        // connectVPN are issued.
        areaPreparedForNextConnect = true
        userDisconnected = false
        isSwitchingIp = true
        isConnecting = false
        isConnected = false
        val stopIntent = Intent(this, Sk5VpnService::class.java).setAction(ACTION_VPN_DISCONNECT)
        startService(stopIntent)
        connectVPN()
    }

    private fun prepareSelectedAreaForConnect(): Boolean {
        // The currently connected node is excluded so the prepared area moves to another node.
        val excludeNodes = setOfNotNullPositive(currentConnectedNodeId)
        val next = pickAreaForCurrentSelection("prepare", excludeNodes, selectedAreaCityName.orEmpty()) ?: return false
        val nodeId = pickNodeIdForArea(next, currentConnectedNodeId)
        debugLog("prepareSelectedArea name=${next.get("name")?.asString} node=${next.get("node_id")?.asInt} actualNodeId=$nodeId nationwide=$selectedNationwideRandom")
        applySelectedArea(next, selectedNationwideRandom, nodeId)
        return true
    }

    private fun pickSwitchArea(): com.google.gson.JsonObject? {
        // The selected city is used when no connected city is recorded.
        val currentCity = currentConnectedCityName.ifBlank { selectedAreaCityName.orEmpty() }
        return pickAreaForCurrentSelection("switch", setOfNotNullPositive(currentConnectedNodeId), currentCity)
    }

}
