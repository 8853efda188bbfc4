package net.ip12345.whalevpn.activity

import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlin.collections.ArrayDeque

// Picks a node or area for the current selection, builds candidate node lists, applies fair random
// rotation, and produces debug labels for nodes.
class ConnectionActivity : AppCompatActivity() {
    companion object

    /**
     * IDs listed here are skipped by the fair pick whenever a non-recent candidate remains.
     */
    private val recentRandomNodeIds = ArrayDeque<Int>()
    private var selectedType: String = ""
    private var selectedAreaCityName: String? = null
    private var selectedNodeId: Int = 0
    private var selectedNationwideRandom: Boolean = true
    private var currentConnectedNodeId: Int = 0
    private var currentConnectedCityName: String = ""
    private var rawNodesJson: JsonObject? = null
    private val randomQueues = linkedMapOf<String, MutableList<JsonObject>>()

    private fun pickAreaForCurrentSelection(reason: String, excludeNodeIds: Set<Int>, cityNameOverride: String?): JsonObject? {
        val targetIpType = currentIpType()
        // A blank override falls back to the selected city.
        val cityName = cityNameOverride?.takeIf { it.isNotBlank() } ?: selectedAreaCityName.orEmpty()
        // Scope is nationwide only when the flag is set and no city resolves. A city, whether
        // overridden or selected, always narrows the scope.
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
            // A node with no ip_type is treated as type 1.
            val nodeIpType = node.get("ip_type")?.asInt ?: 1
            if (nodeIpType != targetIpType) continue
            if (node.get("host")?.asString.orEmpty().isBlank()) continue
            if (cityName != null) {
                val nodeCity = node.get("city_name")?.asString.orEmpty()
                if (nodeCity != cityName) continue
            }

            // A node listing collapse_node_ids expands into one candidate per positive ID. Entries
            // that are not integers become 0 and are dropped.
            val lineCandidateIds = mutableListOf<Int>()
            val collapseNodeIds = node.getAsJsonArray("collapse_node_ids")
            if (collapseNodeIds != null) {
                for (j in 0 until collapseNodeIds.size()) {
                    val nodeId = runCatching { collapseNodeIds.get(j).asInt }.getOrElse { 0 }
                    if (nodeId > 0) lineCandidateIds.add(nodeId)
                }
            }

            val rawNodeId = node.get("id")?.asInt ?: 0
            // The node's own id is used only when no valid collapse IDs were found.
            if (lineCandidateIds.isEmpty() && rawNodeId > 0) lineCandidateIds.add(rawNodeId)

            // For example, collapse_node_ids [5,7,5] with exclude {7} yields a single candidate
            // with id 5.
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

    private fun pickFairRawNodeArea(
        scopeKey: String,
        nodes: List<JsonObject>
    ): JsonObject? {
        val candidates = nodes.map { rawNodeToArea(it) }
        if (candidates.isEmpty()) return null

        val candidateIds = candidates
            .mapNotNull { it.get("node_id")?.asInt?.takeIf { nodeId -> nodeId > 0 } }
            .toSet()
        // Only recent IDs that are still candidates count, so stale history cannot shrink the
        // pool. If every candidate is recent, the full list is used, so a non-empty pool never
        // yields an empty pick.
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
            // The queue is refilled only once it is fully drained. Refilling earlier would restart
            // the round and could repeat nodes.
            queue += effectiveCandidates.shuffled()
        }

        val picked = if (queue.isNotEmpty()) queue.removeAt(0) else null
        debugLog("fairRandom scope=$scopeKey candidates=${candidates.size} effective=${effectiveCandidates.size} next=${picked?.get("node_id")?.asInt}")
        return picked ?: effectiveCandidates.randomOrNull()
    }

    private fun rawNodeToArea(node: JsonObject): JsonObject {
        val nodeId = node.get("id")?.asInt ?: 0
        val ipType = node.get("ip_type")?.asInt ?: currentIpType()
        val cityName = node.get("city_name")?.asString.orEmpty()
        val regionName = node.get("region_name")?.asString
            ?: node.get("display_name")?.asString
            ?: node.get("node_code")?.asString
            ?: cityName.ifBlank { "线路" }
        // In city scope the line is named after the city. In nationwide scope it takes the region
        // fallback chain.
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
            // A node without a port gets 9125.
            addProperty("port", node.get("port")?.asInt ?: 9125)
            addProperty("ping", 0)
        }
    }

    private fun logSwitchPool(
        reason: String,
        scopeKey: String,
        city: String,
        nodes: List<JsonObject>,
        excludeNodeIds: Set<Int>
    ) {
        val ids = nodes.map { node -> node.get("id")?.asInt ?: 0 }
        // nodeCount counts distinct positive IDs not excluded. Labels cover at most the first 80
        // nodes.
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

    private fun pickNodeIdForArea(area: JsonObject, excludeNodeId: Int = 0): Int {
        val nodeId = area.get("forced_node_id")?.asInt?.takeIf { it > 0 }
            ?: area.get("node_id")?.asInt?.takeIf { it > 0 }
            ?: 0
        // Returns 0 when the area's only ID is the excluded one.
        return if (excludeNodeId > 0 && nodeId == excludeNodeId) 0 else nodeId
    }

    private fun rawNodeById(nodeId: Int): JsonObject? {
        if (nodeId <= 0) return null
        val raw = rawNodesJson ?: return null
        val nodes = sk5NodesFrom(raw)
        for (i in 0 until nodes.size()) {
            val node = nodes.get(i).asJsonObject
            // This matches only the raw "id" field, so IDs that exist only in collapse_node_ids
            // report as missing.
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

}
