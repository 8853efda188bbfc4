/*
 * Breaks ties left by a wrapped comparator using ascending node_id, and puts objects without
 * node_id last.
 */
package net.ip12345.whalevpn.activity

import com.google.gson.JsonObject

import java.util.Comparator

/**
 * 前一比较器结果相同时按 node_id 升序排列，无 node_id 的排在后面。
 */
class ThenByNodeIdComparator(private val thenBy: Comparator<JsonObject>) : Comparator<JsonObject> {
    override fun compare(o1: JsonObject, o2: JsonObject): Int {
        val result = thenBy.compare(o1, o2)
        if (result != 0) {
            return result
        }
        // For example, two nodes with equal ping, one with node_id 7 and one with none, compare as
        // 7 against MAX_VALUE, so node 7 sorts first.
        return compareValues(o1.get("node_id")?.asInt ?: Int.MAX_VALUE, o2.get("node_id")?.asInt ?: Int.MAX_VALUE)
    }
}
