/*
 * Loads account details and SK5 node data by HTTP GET, passing the token as a query parameter.
 * Both kinds of call go through request, which rejects any response whose status is not 200. Node
 * loads are routed through a shared Sk5LineRepository running on an IO scope.
 */
package net.ip12345.whalevpn

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

object Sk5HomeData {

    private val gson = Gson()
    /**
     * SupervisorJob keeps one failed fetch from cancelling the scope's other jobs.
     */
    val lines: Sk5LineRepository = Sk5LineRepository(
        CoroutineScope(Dispatchers.IO + SupervisorJob()),
        { token -> request(AppConfig.SK5_NODES_API_URL, token) },
    )

    /**
     * Only the "data" object is returned; if it is absent, the call throws an IOException.
     */
    suspend fun accounts(token: String): JsonObject = withContext(Dispatchers.IO) {
        request(AppConfig.ACCOUNTS_API_URL, token)
            .getAsJsonObject("data") ?: throw IOException("账号信息为空")
    }

    private fun request(endpoint: String, token: String): JsonObject {
        val url = "$endpoint?token=${URLEncoder.encode(token, "UTF-8")}"
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 8000
            connection.readTimeout = 8000
            val text = connection.inputStream.bufferedReader().use { it.readText() }
            val json = gson.fromJson(text, JsonObject::class.java) ?: throw IOException("Empty response")
            // "code" takes priority over "status". If both are missing the value is 0, which
            // fails; for example, {"status":200} passes.
            val code = (json.get("code") ?: json.get("status"))?.asInt ?: 0
            // The error text comes from "message", then "info", then a generic fallback.
            if (code != 200) throw IOException(json.get("message")?.asString ?: json.get("info")?.asString ?: "加载失败")
            return json
        } finally {
            connection.disconnect()
        }
    }
}
