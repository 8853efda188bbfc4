/*
 * Delegates to the activity to turn a JSON object of SK5 nodes into a JsonArray for one IP type.
 */
package net.ip12345.whalevpn.activity

import com.google.gson.JsonArray
import com.google.gson.JsonObject

import kotlinx.coroutines.CoroutineScope

/**
 * `preloadAreas` 中按 IP 类型整理 SK5 节点列表。
 */
internal class NormalizeSk5NodesTask(
    private val activity: ConnectionActivity,
    private val json: JsonObject,
    private val ipType: Int,
) {
    suspend operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: CoroutineScope): JsonArray {
        // The activity decides any filtering or ordering, and json and ipType are passed straight
        // through.
        return activity.normalizeSk5Nodes(json, ipType)
    }
}
