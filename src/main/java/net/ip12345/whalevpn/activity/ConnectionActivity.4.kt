package net.ip12345.whalevpn.activity

import android.content.Intent
import android.content.SharedPreferences
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.ip12345.whalevpn.Sk5HomeData

class ConnectionActivity : AppCompatActivity() {

    private lateinit var prefs: SharedPreferences

    private var selectedType: String = ""
    private var selectedNodeId: Int = 0

    private var selectedAreaAddress: String? = null

    private var planUpdated: Boolean = false
    private var initialSelectionChanged: Boolean = false

    private lateinit var purchaseLauncher: ActivityResultLauncher<Intent>

    private suspend fun refreshLoginAccount() {
        val token = prefs.getString("login_token", "") ?: ""
        try {
            val data = Sk5HomeData.accounts(token) as JsonObject
            // Ignore the response if the user logged in again meanwhile.
            if (token != prefs.getString("login_token", "")) return

            val plan = data.get("sk5_plan")?.takeIf { it.isJsonObject }?.asJsonObject
            val firstAccount = data.getAsJsonArray("accounts")
                ?.firstOrNull {
                    !jsonString(it.asJsonObject, "account").isNullOrBlank() &&
                        !jsonString(it.asJsonObject, "password").isNullOrBlank()
                }
                ?.asJsonObject
            // Uses the first account with both credentials present, falling back to the plan's
            // expire_at, then to an empty string.
            val expireAt = jsonString(firstAccount ?: JsonObject(), "expire_at")?.takeIf { it.isNotBlank() }
                ?: plan?.let { jsonString(it, "expire_at") }.orEmpty()
            val days = plan?.get("device_count")?.takeIf { !it.isJsonNull }?.asInt ?: 0

            prefs.edit().run {
                // If plan data was already stored by refreshPurchasedUserInfo, this lookup leaves
                // it alone rather than overwrite it with its own values.
                if (!planUpdated) {
                    putString("current_expire_at", expireAt)
                    putInt("current_device_count", days)
                    putString(
                        "user_info",
                        Gson().toJson(
                            mapOf(
                                "conn_max" to "-",
                                "end_time" to expireAt
                            )
                        )
                    )
                    planUpdated = true
                }

                // Once the user has changed the selection, the server's first account no longer
                // replaces the stored credentials or type.
                if (!initialSelectionChanged && firstAccount != null) {
                    putString("current_user", jsonString(firstAccount, "account"))
                    putString("current_pass", jsonString(firstAccount, "password"))
                    // An account without a type is treated as type "3".
                    val type = jsonString(firstAccount, "type") ?: "3"
                    // A new type invalidates the cached areas and the chosen area and node, so all
                    // three are reset before the preloaded area is shown again.
                    if (selectedType != type) {
                        selectedType = type
                        selectedAreaAddress = null
                        selectedNodeId = 0
                        rebuildCachedAreasForSelectedType()
                        showPreloadedArea()
                    }
                    putString("type", selectedType)
                }

                // Both blocks share one editor, so their writes are committed together by a single
                // asynchronous apply.
                apply()
            }
        } catch (e: CancellationException) {
            // Coroutine cancellation must propagate, so it is rethrown before the generic catch
            // below can log and swallow it.
            throw e
        } catch (e: Exception) {
            debugLog("Initial account lookup failed: ${e.javaClass.simpleName}")
        }
    }

    private fun showRenewalDialog() {
        val token = prefs.getString("login_token", "") ?: ""
        if (token.isBlank()) {
            Toast.makeText(this, "登录已过期，请重新登录", Toast.LENGTH_SHORT).show()
            return
        }
        purchaseLauncher.launch(
            Intent(this, Sk5RenewActivity::class.java)
                .putExtra("token", token)
                .putExtra("mode", "buy")
        )
    }

    suspend fun refreshPurchasedUserInfo(showToast: Boolean = false): Boolean {
        val token = prefs.getString("login_token", "") ?: return false
        if (token.isBlank()) return false

        return try {
            val data = Sk5HomeData.accounts(token) as JsonObject

            // Without a plan object nothing is written and false is returned.
            val plan = data.get("sk5_plan")
                ?.takeIf { it.isJsonObject }
                ?.asJsonObject
                ?: return false

            val expireAt = plan.get("expire_at")?.takeIf { !it.isJsonNull }?.asString.orEmpty()
            val daysLeft = plan.get("device_count")?.takeIf { !it.isJsonNull }?.asInt ?: 0

            prefs.edit()
                .putString("current_expire_at", expireAt)
                .putInt("current_device_count", daysLeft)
                .apply()
            planUpdated = true

            if (showToast) {
                // Toasts must be shown on the main thread, and this suspend function may run
                // elsewhere.
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@ConnectionActivity, "套餐信息已更新", Toast.LENGTH_SHORT).show()
                }
            }
            true
        } catch (e: Exception) {
            debugLog("refreshPurchasedUserInfo failed: ${e.message}", e)
            false
        }
    }

    /**
     * Accepts either {"data": {"nodes": [...]}} or {"data": [...]}; any other shape yields no
     * nodes.
     */
    private fun sk5NodesFrom(json: JsonObject): JsonArray =
        when {
            json.get("data")?.isJsonObject == true ->
                json.getAsJsonObject("data").getAsJsonArray("nodes") ?: JsonArray()
            json.get("data")?.isJsonArray == true -> json.getAsJsonArray("data")
            else -> JsonArray()
        }

    fun normalizeSk5Nodes(json: JsonObject, targetIpType: Int = currentIpType()): JsonArray {
        // Group the nodes of the requested IP type by province, keeping the server order.
        val nodes = sk5NodesFrom(json)
        // A linked map keeps provinces in the order they first appear.
        val groups = linkedMapOf<String, JsonArray>()
        for (index in 0 until nodes.size()) {
            val node = nodes[index].asJsonObject
            // A node without ip_type counts as type 1.
            val ipType = node.get("ip_type")?.asInt ?: 1
            if (ipType != targetIpType) continue

            val province = node.get("province_code")?.asString?.takeIf { it.isNotBlank() } ?: "线路"
            val city = node.get("region_name")?.asString ?: node.get("display_name")?.asString ?: node.get("node_code")?.asString ?: "线路"
            val address = node.get("host")?.asString.orEmpty()
            val cityName = node.get("city_name")?.asString.orEmpty()
            val collapseGroup = node.get("collapse_group")?.asInt ?: 0
            val displayRegionName =
                if (ipType == 1 && collapseGroup > 0 && province.isNotBlank() && cityName.isNotBlank()) {
                    "$province-$cityName"
                } else {
                    city
                }
            // Nodes without a host are dropped, but they still advance index and so shift later
            // ping values.
            if (address.isBlank()) continue

            val entries = groups.getOrPut(province) { JsonArray() }
            entries.add(JsonObject().apply {
                addProperty("node_id", node.get("id")?.asInt ?: 0)
                addProperty("name", displayRegionName)
                addProperty("region_name", city)
                addProperty("city_name", cityName)
                addProperty("ip_type", ipType)
                addProperty("supplier_id", node.get("supplier_id")?.asInt ?: 0)
                addProperty("collapse_group", collapseGroup)
                addProperty("collapse_count", node.get("collapse_count")?.asInt ?: 1)
                add(
                    "collapse_node_ids",
                    node.getAsJsonArray("collapse_node_ids") ?: JsonArray().apply {
                        add(node.get("id")?.asInt ?: 0)
                    }
                )
                addProperty("address", address)
                addProperty("port", node.get("port")?.asInt ?: 9125)
                // Placeholder latency between 20 and 49, e.g. index 35 gives 25.
                addProperty("ping", 20 + (index % 30))
            })
        }

        return JsonArray().apply {
            groups.forEach { (provinceName, areaNodes) ->
                add(JsonObject().apply {
                    addProperty("name", provinceName)
                    add("areas", mergeCityAreasForDisplay(areaNodes, targetIpType))
                })
            }
        }
    }

}
