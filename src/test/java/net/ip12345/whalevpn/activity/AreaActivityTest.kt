/*
 * Checks how AreaActivity and ConnectionActivity each turn a raw node list into named groups of
 * areas, for type 1 and type 2. summary flattens the groups as name: area#node_id[collapse
 * ids]@address/ping. The fixture has a node with no ip_type, an empty province, an empty host, and
 * two type-2 nodes, so the expected strings show which nodes are kept, where a node without a
 * province goes, and that only the picker adds a nationwide random group.
 */
package net.ip12345.whalevpn.activity

import com.google.gson.JsonArray
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AreaActivityTest {
    // index i gets the ping 20 + i
    private val nodes = JsonParser.parseString("""{"data": [
        {"id": 11, "ip_type": 1, "province_code": "粤", "region_name": "广州01", "city_name": "广州", "host": "a", "collapse_count": 2, "collapse_node_ids": [11]},
        {"id": 12, "province_code": "粤", "region_name": "广州02", "city_name": "广州", "host": "b", "collapse_count": 1},
        {"id": 13, "ip_type": 1, "province_code": "", "region_name": "南京01", "city_name": "南京", "host": "c"},
        {"id": 14, "ip_type": 1, "province_code": "粤", "region_name": "佛山01", "city_name": "佛山", "host": ""},
        {"id": 15, "ip_type": 2, "province_code": "粤", "region_name": "深圳静态01", "city_name": "深圳", "host": "d"},
        {"id": 16, "ip_type": 2, "province_code": "苏", "region_name": "苏州静态01", "city_name": "苏州", "host": "e"},
        {"id": 17, "ip_type": 1, "province_code": "粤", "region_name": "深圳01", "city_name": "深圳", "host": "f"}
    ]}""").asJsonObject

    /**
     * node_id, ping and the ids print as JSON (the ids as an array), while name and address print
     * as plain strings.
     */
    private fun summary(groups: JsonArray) = groups.joinToString(" | ") { group ->
        group.asJsonObject["name"].asString + ": " + group.asJsonObject["areas"].asJsonArray.joinToString(", ") {
            val a = it.asJsonObject
            "${a["name"].asString}#${a["node_id"]}${a["collapse_node_ids"]}@${a["address"].asString}/${a["ping"]}"
        }
    }

    @Test
    fun nodesAreGroupedByProvinceAndDynamicOnesMergedByCity() {
        // The activities are only constructed, not set up; normalizeSk5Nodes is called directly.
        val picker = Robolectric.buildActivity(AreaActivity::class.java).get()
        val screen = Robolectric.buildActivity(ConnectionActivity::class.java).get()
        // The random entry has node 0, no ids, an empty address and ping 0; the trailing separator
        // joins it to the next group.
        val random = "全国随机: 全国随机#0[]@/0 | "
        // Guangzhou merges nodes 11 and 12 and shows ping 20, node 17 at index 6 gets 26, Nanjing
        // at index 2 gets 22 under 线路 because it has no province, and Foshan with its empty host
        // is missing.
        val dynamic = "粤: 广州#11[11,12]@%s/20, 深圳#17[17]@f/26 | 线路: 南京#13[13]@c/22"
        // Type 2 keeps only nodes 15 and 16, each under its own province with its full region name
        // and pings 24 and 25.
        val static = "粤: 深圳静态01#15[15]@d/24 | 苏: 苏州静态01#16[16]@e/25"
        // A merged city takes its address from the fastest node in the picker, and from the node
        // with the fewest collapsed lines on the screen.
        assertEquals(random + dynamic.format("a"), summary(picker.normalizeSk5Nodes(nodes, 1)))
        assertEquals(dynamic.format("b"), summary(screen.normalizeSk5Nodes(nodes, 1)))
        assertEquals(random + static, summary(picker.normalizeSk5Nodes(nodes, 2)))
        assertEquals(static, summary(screen.normalizeSk5Nodes(nodes, 2)))
    }
}
