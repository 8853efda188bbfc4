/*
 * Lets the user pick a proxy area for one IP type and returns it to the caller as the activity
 * result. The node list is fetched once and cached, then filtered by IP type and regrouped by
 * province off the main thread. For type 1, nodes of the same city are merged into one entry.
 * Groups are shown in an expandable list, with a "全国随机" group always first. A single-child group
 * or a child click calls selectArea, which sets the result extras named in the companion and
 * finishes.
 */
package net.ip12345.whalevpn.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.widget.ExpandableListAdapter
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.ip12345.whalevpn.Sk5HomeData
import net.ip12345.whalevpn.databinding.ActivityAreaBinding

class AreaActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAreaBinding
    private var adapter: AreaAdapter? = null
    /**
     * Runs on the main thread so list and toast updates happen there directly. SupervisorJob means
     * a failed load does not cancel the scope, so later loads can still be launched.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Holds the current load so that a newer load or a tab switch can cancel it before starting
     * again.
     */
    private var loadJob: Job? = null
    /**
     * Holds 1 or 2, the value compared with each node's ip_type; the tabs set it to 1 (tabDynamic)
     * or 2 (tabStatic).
     */
    private var selectedIpType = 1

    /**
     * Caches the first successful server response, so switching tabs filters the same data again
     * instead of fetching it anew.
     */
    private var rawNodesJson: JsonObject? = null

    /**
     * Keys for the result extras that selectArea writes, plus the extra this activity reads on
     * start.
     */
    companion object {
        const val RESULT_AREA_ADDRESS = "result_area_address"
        const val RESULT_AREA_PORT = "result_area_port"
        const val RESULT_AREA_NAME = "result_area_name"
        const val RESULT_AREA_NODE_ID = "result_area_node_id"
        const val RESULT_AREA_IP_TYPE = "result_area_ip_type"
        const val RESULT_AREA_CITY_NAME = "result_area_city_name"
        const val RESULT_AREA_NATIONWIDE_RANDOM = "result_area_nationwide_random"
        const val RESULT_AREA_COLLAPSE_GROUP = "result_area_collapse_group"
        const val RESULT_AREA_COLLAPSE_NODE_IDS = "result_area_collapse_node_ids"

        const val EXTRA_TYPE = "extra_type"

        /**
         * Builds the start intent; the type string decides the initial tab in onCreate.
         */
        fun createIntent(context: Context, type: String): Intent {
            return Intent(context, AreaActivity::class.java).putExtra(EXTRA_TYPE, type)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAreaBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Maps the launch type to an IP type: "1" gives 2, and any other value (including the "3"
        // default when the extra is missing) gives 1.
        val type = intent.getStringExtra(EXTRA_TYPE) ?: "3"
        selectedIpType = if (type == "1") 2 else 1
        setupUI()
        loadAreas()
    }

    private fun setupUI() {
        binding.btnBack.setOnClickListener { finish() }
        binding.tabDynamic.setOnClickListener { switchIpType(1) }
        binding.tabStatic.setOnClickListener { switchIpType(2) }
        updateIpTypeTabs()
    }

    /**
     * Does nothing when the tab is already active, so repeated taps do not reload.
     */
    private fun switchIpType(ipType: Int) {
        if (selectedIpType == ipType) return
        selectedIpType = ipType
        updateIpTypeTabs()
        loadAreas()
    }

    private fun updateIpTypeTabs() {
        val activeBackground = Color.parseColor("#E8F0FE")
        binding.tabDynamic.setBackgroundColor(if (selectedIpType == 1) activeBackground else Color.TRANSPARENT)
        binding.tabStatic.setBackgroundColor(if (selectedIpType == 2) activeBackground else Color.TRANSPARENT)
        binding.tabDynamic.setTextColor(if (selectedIpType == 1) Color.parseColor("#38BDF8") else Color.parseColor("#666666"))
        binding.tabStatic.setTextColor(if (selectedIpType == 2) Color.parseColor("#38BDF8") else Color.parseColor("#666666"))
        binding.tabDynamic.setTypeface(null, if (selectedIpType == 1) Typeface.BOLD else Typeface.NORMAL)
        binding.tabStatic.setTypeface(null, if (selectedIpType == 2) Typeface.BOLD else Typeface.NORMAL)
    }

    /**
     * Cancels any load still running, so only the latest tab's result reaches the list.
     */
    private fun loadAreas() {
        loadJob?.cancel()
        // Captures the type now, so a tab change during the request cannot alter which nodes this
        // job filters.
        val ipType = selectedIpType
        loadJob = scope.launch {
            try {
                val prefs = getSharedPreferences("login_prefs", MODE_PRIVATE)
                val token = prefs.getString("login_token", "") ?: ""
                // Assigns the cache only after load returns. After a failure it stays null, so the
                // next load fetches again.
                val rawData = rawNodesJson ?: Sk5HomeData.lines.load(token).also { rawNodesJson = it }
                // Normalizing runs on Dispatchers.Default; the result comes back to the main
                // thread for display.
                val data = withContext(Dispatchers.Default) { normalizeSk5Nodes(rawData, ipType) }
                parseAndDisplayAreas(data)
            } catch (e: CancellationException) {
                // Rethrown so a superseded or destroyed job ends quietly instead of showing the
                // failure toast.
                throw e
            } catch (e: Exception) {
                Toast.makeText(this@AreaActivity, "获取地区失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Accepts either {"data":{"nodes":[...]}} or {"data":[...]}; any other shape yields no nodes,
     * which leaves only the random group.
     */
    internal fun normalizeSk5Nodes(json: JsonObject, targetIpType: Int): JsonArray {
        val nodes = when {
            json.get("data")?.isJsonObject == true -> json.getAsJsonObject("data").getAsJsonArray("nodes") ?: JsonArray()
            json.get("data")?.isJsonArray == true -> json.getAsJsonArray("data")
            else -> JsonArray()
        }

        // LinkedHashMap keeps province groups in the order their first node appears in the
        // response.
        val prefixGroups = LinkedHashMap<String, JsonArray>()
        for (i in 0 until nodes.size()) {
            val node = nodes[i].asJsonObject
            // A node without ip_type counts as type 1.
            val ipType = node.get("ip_type")?.asInt ?: 1
            if (ipType != targetIpType) continue

            val prefix = node.get("province_code")?.asString?.takeIf { it.isNotBlank() } ?: "线路"
            val regionName = node.get("region_name")?.asString
                ?: node.get("display_name")?.asString
                ?: node.get("node_code")?.asString
                ?: "线路"
            val host = node.get("host")?.asString ?: ""
            val cityName = node.get("city_name")?.asString ?: ""
            val collapseGroup = node.get("collapse_group")?.asInt ?: 0
            // For a type 1 node with collapse_group 3, province "GD" and city "SZ", the name
            // becomes "GD-SZ". Otherwise it is the first present of region_name, display_name and
            // node_code, or "线路".
            val areaName = if (ipType == 1 && collapseGroup > 0 && prefix.isNotBlank() && cityName.isNotBlank()) {
                "$prefix-$cityName"
            } else {
                regionName
            }
            // Nodes without a host are skipped, so they never appear and cannot be selected.
            if (host.isBlank()) continue

            val areaObj = JsonObject()
            areaObj.addProperty("node_id", node.get("id")?.asInt ?: 0)
            areaObj.addProperty("name", areaName)
            areaObj.addProperty("region_name", regionName)
            areaObj.addProperty("city_name", cityName)
            areaObj.addProperty("ip_type", ipType)
            areaObj.addProperty("supplier_id", node.get("supplier_id")?.asInt ?: 0)
            areaObj.addProperty("collapse_group", collapseGroup)
            areaObj.addProperty("collapse_count", node.get("collapse_count")?.asInt ?: 1)
            // Without its own collapse list, a node collapses only to itself, e.g. id 42 gives
            // [42].
            val collapseIds = node.getAsJsonArray("collapse_node_ids")
                ?: JsonArray().apply { add(node.get("id")?.asInt ?: 0) }
            areaObj.add("collapse_node_ids", collapseIds)
            areaObj.addProperty("address", host)
            areaObj.addProperty("port", node.get("port")?.asInt ?: 9125)
            // Ping is synthetic, taken from the index in the full response including filtered
            // nodes: index 35 gives 20 + 5 = 25, so values range from 20 to 49.
            areaObj.addProperty("ping", 20 + (i % 30))
            prefixGroups.getOrPut(prefix) { JsonArray() }.add(areaObj)
        }

        val formatted = JsonArray()
        // The random entry has an empty address and port 0; parseAndDisplayAreas keeps it through
        // its nationwide_random flag.
        val randomGroup = JsonObject()
        randomGroup.addProperty("name", "全国随机")
        val randomAreas = JsonArray()
        val randomArea = JsonObject()
        randomArea.addProperty("node_id", 0)
        randomArea.addProperty("name", "全国随机")
        randomArea.addProperty("region_name", "全国随机")
        randomArea.addProperty("city_name", "")
        randomArea.addProperty("ip_type", targetIpType)
        randomArea.addProperty("address", "")
        randomArea.addProperty("port", 0)
        randomArea.addProperty("ping", 0)
        randomArea.addProperty("nationwide_random", true)
        randomArea.addProperty("collapse_group", 0)
        randomArea.addProperty("collapse_count", 1)
        randomArea.add("collapse_node_ids", JsonArray())
        randomAreas.add(randomArea)
        randomGroup.add("areas", randomAreas)
        formatted.add(randomGroup)

        for ((prefix, areas) in prefixGroups) {
            val group = JsonObject()
            group.addProperty("name", prefix)
            group.add("areas", mergeCityAreasForDisplay(areas, targetIpType))
            formatted.add(group)
        }
        return formatted
    }

    /**
     * Type 2 lists pass through unchanged. Type 1 areas collapse to one entry per city key, in
     * first-seen order.
     */
    private fun mergeCityAreasForDisplay(areas: JsonArray, targetIpType: Int): JsonArray {
        if (targetIpType != 1) {
            return areas
        }
        val grouped = LinkedHashMap<String, MutableList<JsonObject>>()
        for (i in 0 until areas.size()) {
            val area = areas[i].asJsonObject
            grouped.getOrPut(cityKey(area)) { mutableListOf() }.add(area)
        }

        val result = JsonArray()
        // Numbering restarts at 1 for each province group, so collapse_group is only unique within
        // one group.
        var collapseGroup = 1
        for ((cityKey, cityAreas) in grouped) {
            // Picks the lowest positive ping, with ties going to the lowest node_id. Pings of 0 or
            // below sort last, so they are chosen only when no positive ping exists.
            val representative = cityAreas.minWithOrNull(compareBy<JsonObject> { area ->
                val ping = area.get("ping")?.asInt ?: 0
                if (ping > 0) ping else Int.MAX_VALUE
            }.thenBy { area ->
                area.get("node_id")?.asInt ?: Int.MAX_VALUE
            }) ?: continue
            // Unions every area's positive collapse ids with its own node_id, keeping first-seen
            // order. A {5,[5,7]} and B {7,[7]} give [5,7].
            val collapseIds = cityAreas
                .flatMap { area ->
                    val ids = area.getAsJsonArray("collapse_node_ids")
                    val arrayIds = if (ids != null) {
                        (0 until ids.size()).mapNotNull { index ->
                            ids[index].asInt.takeIf { it > 0 }
                        }
                    } else {
                        emptyList()
                    }
                    arrayIds + listOf(area.get("node_id")?.asInt ?: 0).filter { it > 0 }
                }
                .distinct()

            val merged = JsonObject()
            // The merged node_id is the first collapsed id, which need not be the representative's
            // id.
            merged.addProperty("node_id", collapseIds.firstOrNull() ?: (representative.get("node_id")?.asInt ?: 0))
            // Naming by city key replaces a "GD-SZ" style name with just "SZ".
            merged.addProperty("name", cityKey)
            merged.addProperty("region_name", cityKey)
            merged.addProperty("city_name", cityKey)
            merged.addProperty("ip_type", representative.get("ip_type")?.asInt ?: targetIpType)
            merged.addProperty("supplier_id", representative.get("supplier_id")?.asInt ?: 0)
            merged.addProperty("collapse_group", collapseGroup++)
            merged.addProperty("collapse_count", collapseIds.size.coerceAtLeast(1))
            val collapseArray = JsonArray()
            collapseIds.forEach { collapseArray.add(it) }
            merged.add("collapse_node_ids", collapseArray)
            // Address, port and supplier come from the representative, so a selection connects to
            // the lowest-ping node of that city.
            merged.addProperty("address", representative.get("address")?.asString ?: "")
            merged.addProperty("port", representative.get("port")?.asInt ?: 9125)
            val minPing = cityAreas
                .mapNotNull { area -> area.get("ping")?.asInt?.takeIf { it > 0 } }
                .minOrNull()
                ?: 0
            merged.addProperty("ping", minPing)
            result.add(merged)
        }

        return result
    }

    /**
     * Falls back from city_name to region_name to name, ignoring blank values, then to the node id
     * as text.
     */
    private fun cityKey(area: JsonObject): String {
        return area.get("city_name")?.asString?.takeIf { it.isNotBlank() }
            ?: area.get("region_name")?.asString?.takeIf { it.isNotBlank() }
            ?: area.get("name")?.asString?.takeIf { it.isNotBlank() }
            ?: (area.get("node_id")?.asInt?.toString() ?: "0")
    }

    private fun parseAndDisplayAreas(areas: JsonArray) {
        val groupNames = mutableListOf<String>()
        val childLists = mutableListOf<List<JsonObject>>()
        for (i in 0 until areas.size()) {
            val groupObj = areas[i].asJsonObject
            var groupName = groupObj.get("name")?.asString ?: "未知"
            val areasArray = groupObj.getAsJsonArray("areas")
            val children = mutableListOf<JsonObject>()
            areasArray?.let {
                for (j in 0 until it.size()) {
                    val child = it[j].asJsonObject
                    // Keeps the random entry and any area with a non-empty address; a group left
                    // with no children is dropped entirely.
                    if (child.get("nationwide_random")?.asBoolean == true ||
                        (child.has("address") && !child.get("address").isJsonNull && child.get("address").asString.isNotEmpty())) {
                        children.add(child)
                    }
                }
            }
            if (children.isNotEmpty()) {
                if (groupName.contains("\u5a23\u5cf0\u608e")) {
                    groupName = groupName.replace("混合", "随机")
                }
                groupNames.add(groupName)
                childLists.add(children)
            }
        }

        if (groupNames.isEmpty()) {
            // Clears any earlier list so an empty tab does not keep showing the previous tab's
            // areas.
            binding.expandableListView.setAdapter(null as ExpandableListAdapter?)
            Toast.makeText(this, "暂无可用地区", Toast.LENGTH_SHORT).show()
            return
        }

        adapter = AreaAdapter(groupNames, childLists)
        binding.expandableListView.setAdapter(adapter)
        binding.expandableListView.setOnGroupClickListener { _, _, groupPosition, _ ->
            val children = childLists[groupPosition]
            // Returning true consumes the click, so a single-child group selects at once instead
            // of expanding; false keeps the default expand and collapse.
            if (children.size == 1) {
                selectArea(children[0])
                true
            } else {
                false
            }
        }
        binding.expandableListView.setOnChildClickListener { _, _, groupPosition, childPosition, _ ->
            selectArea(childLists[groupPosition][childPosition])
            true
        }
    }

    /**
     * Port goes out as a string (empty when missing) and collapse ids as a JSON array string, "[]"
     * when absent.
     */
    private fun selectArea(area: JsonObject) {
        val result = Intent()
        result.putExtra(RESULT_AREA_ADDRESS, area.get("address")?.asString)
        result.putExtra(RESULT_AREA_NAME, area.get("name")?.asString)
        result.putExtra(RESULT_AREA_PORT, area.get("port")?.asInt?.toString() ?: "")
        result.putExtra(RESULT_AREA_NODE_ID, area.get("node_id")?.asInt ?: 0)
        result.putExtra(RESULT_AREA_IP_TYPE, area.get("ip_type")?.asInt ?: selectedIpType)
        result.putExtra(RESULT_AREA_CITY_NAME, area.get("city_name")?.asString ?: "")
        result.putExtra(RESULT_AREA_NATIONWIDE_RANDOM, area.get("nationwide_random")?.asBoolean ?: false)
        result.putExtra(RESULT_AREA_COLLAPSE_GROUP, area.get("collapse_group")?.asInt ?: 0)
        result.putExtra(RESULT_AREA_COLLAPSE_NODE_IDS, area.getAsJsonArray("collapse_node_ids")?.toString() ?: "[]")
        setResult(RESULT_OK, result)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any load in flight, so no toast or list update runs after the activity is
        // destroyed.
        scope.cancel()
    }
}
