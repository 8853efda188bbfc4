// Stand-in helpers for the app's servers: captcha image, sealed SK5 credential packet and the buy/renew pay pages.
package stubs.backend

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.spec.X509EncodedKeySpec
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO

internal object StubPages {
    private val rnd get() = StubBackend.rnd
    private val htmlSafe = Gson()
    private val signKey = StubBackend.hex(16)

    fun captchaPng(code: String): ByteArray {
        val img = BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.color = Color(240, 244, 255)
        g.fillRect(0, 0, 120, 40)
        g.stroke = BasicStroke(1.2f)
        repeat(6) {
            g.color = Color(120 + rnd.nextInt(100), 120 + rnd.nextInt(100), 120 + rnd.nextInt(100))
            g.drawLine(rnd.nextInt(120), rnd.nextInt(40), rnd.nextInt(120), rnd.nextInt(40))
        }
        g.font = Font(Font.SANS_SERIF, Font.BOLD, 25)
        code.forEachIndexed { i, ch ->
            val x = 9.0 + i * 26
            val y = 30.0 + rnd.nextInt(5)
            val saved = g.transform
            g.rotate((rnd.nextDouble() - 0.5) * 0.5, x + 8, y - 10)
            g.color = Color(rnd.nextInt(90), rnd.nextInt(90), 60 + rnd.nextInt(120))
            g.drawString(ch.toString(), x.toFloat(), y.toFloat())
            g.transform = saved
        }
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    /** AES-256-GCM over [plain], the key wrapped with the client's RSA public key (PEM, X.509). */
    fun seal(publicKeyPem: String, plain: ByteArray): JsonObject {
        val der = Base64.getDecoder().decode(publicKeyPem.replace(Regex("-----[A-Z ]+-----"), "").replace(Regex("\\s"), ""))
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(der))
        val key = ByteArray(32).also(rnd::nextBytes)
        val nonce = ByteArray(12).also(rnd::nextBytes)
        val aes = Cipher.getInstance("AES/GCM/NoPadding")
        aes.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        val sealed = aes.doFinal(plain)
        val rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding")
        rsa.init(Cipher.ENCRYPT_MODE, publicKey)
        val b64 = Base64.getEncoder()
        return JsonObject().apply {
            addProperty("encrypted_key", b64.encodeToString(rsa.doFinal(key)))
            addProperty("nonce", b64.encodeToString(nonce))
            addProperty("tag", b64.encodeToString(sealed.copyOfRange(sealed.size - 16, sealed.size)))
            addProperty("ciphertext", b64.encodeToString(sealed.copyOfRange(0, sealed.size - 16)))
        }
    }

    private fun sign(text: String) = MessageDigest.getInstance("SHA-256").digest((text + signKey).toByteArray())

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    fun payPage(renew: Boolean, username: String?, planExpire: String?, config: JsonObject): String {
        val title = if (renew) "套餐续费" else "购买套餐"
        val body = StringBuilder()
        if (username == null) {
            body.append("<p class=\"note\">登录已过期，请重新登录</p>")
        } else {
            body.append("<p class=\"note\">账号：${esc(username)}　当前套餐：${esc(planExpire?.let { "到期时间 $it" } ?: "暂无套餐")}</p>")
            val now = LocalDateTime.now()
            val stamp = now.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
            for (p in config.getAsJsonArray("plans") ?: JsonArray()) {
                val plan = p.asJsonObject
                val name = plan["name"].asString
                val price = plan["price"].asString
                val tradeNo = "SK5$stamp${StubBackend.hex(4)}"
                val biz = StubBackend.gson.toJson(mapOf("out_trade_no" to tradeNo, "total_amount" to price,
                    "subject" to "$title-$name", "product_code" to "QUICK_MSECURITY_PAY"))
                val unsigned = "app_id=${config["alipay_app_id"].asString}&biz_content=${URLEncoder.encode(biz, "UTF-8")}" +
                    "&charset=utf-8&method=alipay.trade.app.pay&sign_type=RSA2" +
                    "&timestamp=${URLEncoder.encode(now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), "UTF-8")}&version=1.0"
                // Alipay's RSA2 sign is a SHA256withRSA signature made with the merchant's private
                // key; this stub signs with a plain SHA-256 digest of the string followed by a
                // random per-run key, so no Alipay check would accept it.
                val orderInfo = "$unsigned&sign=${URLEncoder.encode(Base64.getEncoder().encodeToString(sign(unsigned)), "UTF-8")}"
                // In WeChat Pay a prepayid comes from WeChat's server; here it is made up locally
                // from the timestamp and random hex.
                val wx = sortedMapOf(
                    "appid" to config["wechat_appid"].asString,
                    "partnerid" to config["wechat_partnerid"].asString,
                    "prepayid" to "wx$stamp${StubBackend.hex(8)}",
                    "package" to "Sign=WXPay",
                    "noncestr" to StubBackend.hex(16),
                    "timestamp" to (System.currentTimeMillis() / 1000).toString(),
                )
                // WeChat Pay's v2 sign is an uppercase MD5 or HMAC-SHA256 of the sorted pairs with
                // "&key=" and the merchant key appended; here it is SHA-256 over the sorted pairs
                // plus the per-run key, uppercased hex cut to 32 characters.
                wx["sign"] = sign(wx.entries.joinToString("&") { "${it.key}=${it.value}" })
                    .joinToString("") { "%02X".format(it) }.take(32)
                val alipayJs = htmlSafe.toJson(mapOf("order_info" to orderInfo))
                val wechatJs = htmlSafe.toJson(mapOf("sdk_params" to wx))
                body.append("<div class=\"plan\"><h3>${esc(name)}</h3><p>${plan["days"].asInt}天 · ${plan["device_count"].asInt}台设备 · ￥${esc(price)}</p>")
                    .append("<button onclick='AndroidPay.pay(\"alipay\", JSON.stringify($alipayJs))'>支付宝支付</button> ")
                    .append("<button onclick='AndroidPay.pay(\"wechat\", JSON.stringify($wechatJs))'>微信支付</button></div>")
            }
        }
        return """<!DOCTYPE html>
<html lang="zh-CN"><head><meta charset="utf-8"><meta name="viewport" content="width=device-width, initial-scale=1">
<title>$title</title>
<style>body{font-family:sans-serif;margin:16px;color:#222}.plan{border:1px solid #dde3ff;border-radius:8px;padding:8px 12px;margin:10px 0}
button{background:#5177fe;color:#fff;border:0;border-radius:6px;padding:8px 14px;margin:4px 4px 4px 0}.note{color:#666}#result{margin-top:12px;font-weight:bold}</style>
</head><body><h2>$title</h2>
$body
<div id="result"></div>
<script>
window.__whaleAndroidPayResult = function (method, success, message) {
  document.getElementById('result').textContent = (success ? '支付成功：' : '支付未完成：') + message;
  if (success && window.AndroidPay) AndroidPay.onPurchaseFinished(true);
};
</script>
</body></html>
"""
    }
}
