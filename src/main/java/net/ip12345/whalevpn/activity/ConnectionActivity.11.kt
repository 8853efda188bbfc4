package net.ip12345.whalevpn.activity

import android.content.SharedPreferences
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import net.ip12345.whalevpn.R
import net.ip12345.whalevpn.databinding.ActivityConnectionBinding

class ConnectionActivity : AppCompatActivity() {

    companion object

    private lateinit var binding: ActivityConnectionBinding

    private lateinit var vpnPrefs: SharedPreferences
    private lateinit var connectionListener: android.content.SharedPreferences.OnSharedPreferenceChangeListener
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others. The whole scope
     * is cancelled in onDestroy.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    
    override fun onDestroy() {
        super.onDestroy()
        cancelFailoverWatch()
        // Both lateinit checks are needed because the activity can be destroyed before the prefs
        // or the listener were set up. Without them the call would throw.
        if (::vpnPrefs.isInitialized && ::connectionListener.isInitialized) {
            vpnPrefs.unregisterOnSharedPreferenceChangeListener(connectionListener)
        }
        scope.cancel()
    }

    private fun isIpv4(value: String): Boolean {
        return Regex("^(?:\\d{1,3}\\.){3}\\d{1,3}$").matches(value)
    }

    private fun extractIpFromResponse(response: String): String? {
        val trimmed = response.trim()
        if (trimmed.isEmpty()) return null
        
        return try {
            if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
                // A top-level array cannot be read as a JsonObject, so it throws and lands in the
                // regex fallback below.
                val json = Gson().fromJson(trimmed, JsonObject::class.java)
                json.get("ip")?.asString
                    ?: json.get("data")?.asJsonObject?.get("ip")?.asString
                    ?: Regex("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b").find(trimmed)?.value
            } else {
                Regex("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b").find(trimmed)?.value
            }
        } catch (e: Exception) {
            Regex("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b").find(trimmed)?.value
        }
    }

    private fun isSuccessfulIpInfoResponse(response: String): Boolean {
        // The BOM is stripped before the "{" check, or a BOM-prefixed JSON body would be treated
        // as plain text.
        val trimmed = response.trim().removePrefix("\uFEFF").trim()
        // Non-JSON bodies always count as success. JSON counts as success only with no "code" or
        // code 200. A parse error or a non-numeric code gives false.
        if (!trimmed.startsWith("{")) return true

        return runCatching {
            val json = Gson().fromJson(trimmed, JsonObject::class.java)
            val code = json.get("code")?.takeIf { it.isJsonPrimitive }?.asInt
            code == null || code == 200
        }.getOrDefault(false)
    }

    private fun parseAndDisplayIpInfo(response: String) {
        try {
            val trimmed = response.trim().removePrefix("\uFEFF").removePrefix("IP:").trim()
            if (trimmed.isEmpty()) {
                binding.tvIpInfo.text = "IP信息为空"
                binding.tvIpInfo.visibility = android.view.View.VISIBLE
                return
            }

            val isJson = trimmed.startsWith("{") || trimmed.startsWith("[")
            var ip = ""
            var location = ""
            var country = ""
            var province = ""
            var city = ""

            if (!isJson) {
                ip = extractIpv4(trimmed)
                location = extractLocationText(trimmed)
            } else {
                val json = Gson().fromJson(trimmed, JsonObject::class.java)
                val data = json.get("data")?.takeIf { it.isJsonObject }?.asJsonObject
                ip = json.jsonString("ip", "query", "client_ip", "real_ip", "") ?: data?.jsonString("ip", "query", "client_ip", "real_ip", "") ?: extractIpv4(trimmed)
                location = json.jsonString("location", "addr", "address", "region", "isp") ?: data?.jsonString("location", "addr", "address", "region", "isp") ?: extractLocationText(trimmed)
                country = json.jsonString("country") ?: data?.jsonString("country") ?: ""
                province = json.jsonString("province") ?: data?.jsonString("province") ?: ""
                city = json.jsonString("city") ?: data?.jsonString("city") ?: ""
            }

            val ipInfoText = if (ip.isNotEmpty()) {
                // A location string wins. Otherwise the non-empty parts are joined, e.g. country
                // "A", province "", city "C" gives "A C".
                val displayLocation = when {
                    location.isNotEmpty() -> location
                    else -> listOf(country, province, city).filter { it.isNotEmpty() }.joinToString(" ")
                }
                "IP:$ip${if (displayLocation.isNotEmpty()) "  参考地址：$displayLocation" else ""}"
            } else {
                "IP归属查询失败，不影响换IP功能"
            }

            binding.tvIpInfo.text = ipInfoText
            // The colour follows the "IP:" prefix, which is set only when an IP was found.
            binding.tvIpInfo.setTextColor(
                getColor(if (ipInfoText.startsWith("IP:")) R.color.primary else R.color.disconnected)
            )
            binding.tvIpInfo.visibility = android.view.View.VISIBLE
        } catch (e: Exception) {
            // The fallback uses regex only, so it can still show an IP when JSON parsing throws.
            val text = response.trim()
            val ip = extractIpv4(text)
            val location = extractLocationText(text)
            if (ip.isNotEmpty()) {
                binding.tvIpInfo.text = "IP:$ip${if (location.isNotEmpty()) "  参考地址：$location" else ""}"
                binding.tvIpInfo.setTextColor(getColor(R.color.primary))
            } else {
                binding.tvIpInfo.text = "IP归属查询失败，不影响换IP功能"
                binding.tvIpInfo.setTextColor(getColor(R.color.disconnected))
            }
            binding.tvIpInfo.visibility = android.view.View.VISIBLE
        }
    }

    private fun extractIpv4(text: String): String {
        return Regex("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b").find(text)?.value.orEmpty()
    }

    private fun extractLocationText(text: String): String {
        // This scans raw text, so it still works when the JSON is malformed. A value stops at its
        // first quote.
        return Regex("""\"(?:location|addr|address|region|isp)\"\s*:\s*\"([^\"]+)\"""", RegexOption.IGNORE_CASE)
            .find(text)
            ?.groupValues
            ?.getOrNull(1)
            ?.trim()
            .orEmpty()
    }

    /**
     * The regex results are taken first, so they survive a JSON parse failure. Values found in the
     * JSON then override them.
     */
    private fun rememberExitInfoFromResponse(response: String) {
        val trimmed = response.trim().removePrefix("\uFEFF").removePrefix("IP:").trim()
        var ip = extractIpv4(trimmed)
        var location = extractLocationText(trimmed)
        try {
            if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
                val json = Gson().fromJson(trimmed, JsonObject::class.java)
                val data = json.get("data")?.takeIf { it.isJsonObject }?.asJsonObject
                ip = json.jsonString("ip", "query", "client_ip", "real_ip")
                    ?: data?.jsonString("ip", "query", "client_ip", "real_ip")
                    ?: ip
                location = json.jsonString("location", "addr", "address", "region", "isp")
                    ?: data?.jsonString("location", "addr", "address", "region", "isp")
                    ?: location
            }
        } catch (_: Throwable) {
        }
        // The status is "ok" only when an IP was found, whatever the location holds.
        vpnPrefs.edit()
            .putString("sk5_exit_ip", ip)
            .putString("sk5_exit_location", location)
            .putString("sk5_exit_status", if (ip.isNotBlank()) "ok" else "missing")
            .apply()
        debugLog("exit info saved ip=$ip location=$location")
    }

    /**
     * Returns the first key whose value is a non-blank primitive, trimmed. Numbers come back as
     * their string form. Objects, arrays and nulls are skipped.
     */
    private fun JsonObject.jsonString(vararg keys: String): String? {
        for (key in keys) {
            val value = get(key)
            if (value != null && !value.isJsonNull && value.isJsonPrimitive) {
                val text = value.asString.trim()
                if (text.isNotEmpty()) return text
            }
        }
        return null
    }

    private fun showConnectDebugDialog(userMessage: String, detail: String, throwable: Throwable) {
    }

    private data class Sk5Credential(
        val sessionId: String,
        val clientId: String,
        val host: String,
        val port: Int,
        val username: String,
        val password: String,
        val heartbeatInterval: Int,
        val planExpireAt: String
    )
}
