/*
 * Orders node objects by their ping field: positive pings come first, lowest first, and all others
 * tie at the end.
 */
package net.ip12345.whalevpn.activity

import com.google.gson.JsonObject

import java.util.Comparator

/**
 * 延迟排序比较器：ping > 0 的节点优先（按 ping 升序），ping <= 0 或无数据的排在后面。
 */
class PingComparator : Comparator<JsonObject> {
    override fun compare(o1: JsonObject, o2: JsonObject): Int {
        val delay1 = o1.get("ping")?.asInt ?: 0
        val delay2 = o2.get("ping")?.asInt ?: 0
        // 有效延迟（> 0）优先
        val key1 = if (delay1 > 0) delay1 else Int.MAX_VALUE
        val key2 = if (delay2 > 0) delay2 else Int.MAX_VALUE
        return compareValues(key1, key2)
    }
}
