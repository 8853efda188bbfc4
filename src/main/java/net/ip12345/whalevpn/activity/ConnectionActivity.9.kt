package net.ip12345.whalevpn.activity

import android.os.Build
import android.util.Base64
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.KeyPairGenerator
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import android.content.SharedPreferences
import net.ip12345.whalevpn.AppConfig
import net.ip12345.whalevpn.R
import net.ip12345.whalevpn.databinding.ActivityConnectionBinding

class ConnectionActivity : AppCompatActivity() {

    private lateinit var binding: ActivityConnectionBinding
    var isConnected = false
    private lateinit var prefs: SharedPreferences
    private var realNamePromptShowing = false
    private var selectedAreaAddress: String? = null
    private var selectedAreaPort: String? = null

    private fun showRealNamePrompt() {
        // Prevents stacked dialogs and showing one on a finishing activity; the flag is cleared
        // only on dismiss.
        if (realNamePromptShowing || isFinishing || isDestroyed) return
        realNamePromptShowing = true
        AlertDialog.Builder(this)
            .setTitle("实名认证提示")
            .setMessage("政策原因需实名才可使用，您还未实名，请先完成实名认证。")
            .setPositiveButton("确定", null)
            .setOnDismissListener { realNamePromptShowing = false }
            .show()
    }

    private fun normalizeAuthMessage(message: String): String {
        return message
            .replace("请先购买SK5套餐", "请先购买套餐", ignoreCase = false)
            .replace("请购买SK5套餐", "请购买套餐", ignoreCase = false)
    }

    private fun formatAuthFailureText(message: String): String {
        // Matches only the normalized wording, so messages should pass through
        // normalizeAuthMessage first.
        return if (message.contains("请先购买套餐") || message.contains("请购买套餐")) {
            "连接失败：请先购买套餐"
        } else {
            "\u7481\u3088\u7609\u6fb6\u8fab\u89e6\u951b?message"
        }
    }

    /**
     * Blocking network call, so it must run off the main thread. Throws IllegalStateException on a
     * blank token, nodeId of 0 or less, a non-200 code or missing data.
     */
    fun requestSk5Credential(nodeId: Int): Sk5Credential {
        val token = prefs.getString("login_token", "") ?: ""
        check(token.isNotBlank()) { "登录token为空" }
        check(nodeId > 0) { "线路ID为空" }

        // A fresh RSA key pair per request; the server encrypts the session key with its public half
        val keyPair = KeyPairGenerator.getInstance("RSA").apply {
            initialize(2048)
        }.generateKeyPair()
        val publicKeyPem = exportPublicKeyPem(keyPair.public.encoded)
        val clientId = getOrCreateSk5ClientId()

        val form = listOf(
            "token" to token,
            "node_id" to nodeId.toString(),
            "client_id" to clientId,
            "client_mac" to "",
            "client_device_id" to clientId,
            "client_platform" to "android",
            "client_app_version" to "2026.1.196",
            "client_os_version" to "Android ${Build.VERSION.RELEASE}",
            "client_public_key" to publicKeyPem
        ).joinToString("&") { (k, v) ->
            "${URLEncoder.encode(k, "UTF-8")}=${URLEncoder.encode(v, "UTF-8")}"
        }

        val conn = (URL(AppConfig.SK5_SERVER_API_URL).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 12000
            readTimeout = 12000
            doOutput = true
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            setRequestProperty("Accept", "application/json")
        }

        // The body must be written before responseCode is read, because reading it sends the
        // request.
        conn.outputStream.use { it.write(form.toByteArray(Charsets.UTF_8)) }
        // Responses of 400 and above are read from errorStream, so the server's JSON message can
        // still reach the code check below.
        val stream = if (conn.responseCode >= 400) conn.errorStream else conn.inputStream
        val body = stream?.bufferedReader()?.use { it.readText() } ?: ""
        val root = Gson().fromJson(body, JsonObject::class.java)
        // A missing code counts as 0, so only an explicit 200 proceeds; otherwise the server
        // message becomes the exception text.
        if ((root.get("code")?.asInt ?: 0) != 200) {
            throw IllegalStateException(root.get("message")?.asString ?: "连接账号获取失败")
        }
        val data = root.getAsJsonObject("data") ?: throw IllegalStateException("连接账号返回格式错误")
        val packet = data.getAsJsonObject("packet") ?: throw IllegalStateException("连接数据为空")

        val encryptedKey = Base64.decode(packet.get("encrypted_key").asString, Base64.DEFAULT)
        val nonce = Base64.decode(packet.get("nonce").asString, Base64.DEFAULT)
        val tag = Base64.decode(packet.get("tag").asString, Base64.DEFAULT)
        val cipherText = Base64.decode(packet.get("ciphertext").asString, Base64.DEFAULT)

        val rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding")
        rsa.init(Cipher.DECRYPT_MODE, keyPair.private)
        // The unwrapped key length decides the AES variant, and the OAEP SHA-1 padding must match
        // the server's encryption.
        val aesKey = rsa.doFinal(encryptedKey)

        // AES/GCM expects the authentication tag appended to the ciphertext
        val cipherWithTag = ByteArray(cipherText.size + tag.size)
        System.arraycopy(cipherText, 0, cipherWithTag, 0, cipherText.size)
        System.arraycopy(tag, 0, cipherWithTag, cipherText.size, tag.size)

        val aes = Cipher.getInstance("AES/GCM/NoPadding")
        // A 128-bit tag means a 16-byte tag; doFinal throws if the tag does not match the nonce,
        // key and ciphertext.
        aes.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(aesKey, "AES"),
            GCMParameterSpec(128, nonce)
        )
        val jsonPlain = String(aes.doFinal(cipherWithTag), Charsets.UTF_8)
        val dec = Gson().fromJson(jsonPlain, JsonObject::class.java)
        val node = dec.getAsJsonObject("node") ?: throw IllegalStateException("线路数据为空")
        val userPlan = dec.get("user_plan")?.takeIf { it.isJsonObject }?.asJsonObject
        // The plan's expire_at wins; when it is null or blank, the outer plan_expire_at is used,
        // and an empty string results if both are absent.
        val planExpireAt = userPlan?.get("expire_at")?.takeUnless { it.isJsonNull }?.asString.orEmpty()
        val sessionExpireAt = data.get("plan_expire_at")?.takeUnless { it.isJsonNull }?.asString.orEmpty()

        // Each field prefers the decrypted payload, then the outer data, then the selected area or
        // a default (port 9125, heartbeat 15).
        return Sk5Credential(
            dec.get("session_id")?.asString ?: data.get("session_id")?.asString ?: "",
            clientId,
            node.get("host")?.asString ?: selectedAreaAddress ?: "",
            node.get("port")?.asInt ?: (selectedAreaPort?.toIntOrNull() ?: 9125),
            node.get("username")?.asString ?: "",
            node.get("password")?.asString ?: "",
            dec.get("heartbeat_interval")?.asInt ?: (data.get("heartbeat_interval")?.asInt ?: 15),
            planExpireAt.ifBlank { sessionExpireAt }
        )
    }

    /**
     * The id is generated once per install and stored without its prefix, e.g. "android-" plus 32
     * hex digits; a blank stored value is replaced.
     */
    private fun getOrCreateSk5ClientId(): String {
        val saved = prefs.getString("sk5_install_id", "")
        if (!saved.isNullOrBlank()) return "android-$saved"
        val fresh = UUID.randomUUID().toString().replace("-", "")
        prefs.edit().putString("sk5_install_id", fresh).apply()
        return "android-$fresh"
    }

    /**
     * X.509 key as PEM in 64-character lines. A 2048-bit key encodes to 294 bytes, or 392 base64
     * characters, giving six full lines and one of 8.
     */
    private fun exportPublicKeyPem(encoded: ByteArray): String {
        val b64 = Base64.encodeToString(encoded, Base64.NO_WRAP)
        val sb = StringBuilder()
        sb.append("-----BEGIN PUBLIC KEY-----\n")
        b64.chunked(64).forEach { line ->
            sb.append(line)
            sb.append('\n')
        }
        sb.append("-----END PUBLIC KEY-----\n")
        return sb.toString()
    }

    private fun updateConnectionUI() {
        binding.logoImage.clearAnimation()

        if (isConnected) {
            // 已连接状态
            binding.btnConnect.text = "换IP"
            binding.btnConnect.setBackgroundResource(R.drawable.bg_connected_button_new)
            binding.tvConnectionStatus.text = "已连接"
            binding.tvConnectionStatus.setTextColor(getColor(R.color.connected))
            binding.statusDot.setBackgroundResource(R.drawable.bg_status_dot_connected)
            // 连接后锁定节点选择
            binding.layoutSelectArea.isClickable = false
            binding.layoutSelectArea.isEnabled = false
            binding.tvSelectedArea.setTextColor(getColor(R.color.disconnected))
        } else {
            // 未连接状态
            resetConnectionUI()
        }
    }

    fun resetConnectionUI() {
        binding.logoImage.clearAnimation()
        binding.btnConnect.text = "一键换IP"
        binding.btnConnect.setBackgroundResource(R.drawable.bg_connect_button_new)
        binding.tvConnectionStatus.text = "未连接"
        binding.tvConnectionStatus.setTextColor(getColor(R.color.disconnected))
        binding.statusDot.setBackgroundResource(R.drawable.bg_status_dot)
        binding.tvIpInfo.text = "参考IP地址"
        binding.tvIpInfo.setTextColor(getColor(R.color.disconnected))
        binding.tvIpInfo.visibility = View.VISIBLE
        // 断开后恢复节点选择
        binding.layoutSelectArea.isClickable = true
        binding.layoutSelectArea.isEnabled = true
        binding.tvSelectedArea.setTextColor(getColor(android.R.color.white))
    }

}
