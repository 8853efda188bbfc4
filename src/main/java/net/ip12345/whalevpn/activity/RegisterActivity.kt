/*
 * Registers a new account by loading a captcha image, checking the form locally, posting it as a
 * URL-encoded form and returning the credentials to the calling screen when the server answers
 * with code 200. Both network calls run on the IO dispatcher inside coroutines of an
 * activity-owned scope, and their results are handled back on the main thread. They share one
 * session cookie: it is taken from the captcha response and sent with later captcha and register
 * requests. A register failure clears the typed captcha, fetches a new image and shows the error
 * in a dialog.
 */
package net.ip12345.whalevpn.activity

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson
import com.google.gson.JsonObject

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.ip12345.whalevpn.AppConfig
import net.ip12345.whalevpn.databinding.ActivityRegisterBinding
import net.ip12345.whalevpn.databinding.DialogErrorBinding

class RegisterActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_USERNAME = "username"
        const val EXTRA_PASSWORD = "password"
    }

    private lateinit var binding: ActivityRegisterBinding
    /**
     * The Main dispatcher lets launched blocks touch views directly. SupervisorJob keeps one
     * failed launch from cancelling the scope, so later captcha refreshes and submissions still
     * run until onDestroy cancels it.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Written by loadCaptchaBytes and read by both request builders, always on the IO dispatcher.
     * While blank, no Cookie header is sent.
     */
    private var sessionCookie: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRegisterBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.captchaImage.setOnClickListener {
            refreshCaptcha()
        }
        binding.backToLoginButton.setOnClickListener {
            finish()
        }
        binding.registerSubmitButton.setOnClickListener {
            submitRegister()
        }

        // Initial load, so a captcha and a session cookie exist before the first submit.
        refreshCaptcha()
    }

    private fun refreshCaptcha() {
        scope.launch {
            try {
                val bytes = withContext(Dispatchers.IO) {
                    loadCaptchaBytes()
                }
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                binding.captchaImage.setImageBitmap(bitmap)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                showMessage("验证码加载失败，请点击验证码刷新")
            }
        }
    }

    private fun submitRegister() {
        val username = binding.registerUsernameInput.text.toString().trim()
        val password = binding.registerPasswordInput.text.toString().trim()
        val confirmPassword = binding.registerConfirmPasswordInput.text.toString().trim()
        val phone = binding.registerPhoneInput.text.toString().trim()
        val captcha = binding.registerCaptchaInput.text.toString().trim()

        val validateMessage = validateInput(
            username = username,
            password = password,
            confirmPassword = confirmPassword,
            phone = phone,
            captcha = captcha
        )
        if (validateMessage != null) {
            showMessage(validateMessage)
            return
        }

        // The button stays disabled until the finally block, which blocks duplicate submissions
        // while a request is in flight.
        binding.registerSubmitButton.isEnabled = false
        binding.registerSubmitButton.text = "注册中..."

        scope.launch {
            try {
                val responseBody = withContext(Dispatchers.IO) {
                    postRegister(
                        username = username,
                        password = password,
                        confirmPassword = confirmPassword,
                        phone = phone,
                        captcha = captcha
                    )
                }
                val json = Gson().fromJson(responseBody, JsonObject::class.java)
                // Takes "code", or else "status". If both are missing the value is 0 and is
                // treated as failure. For example {"status":200,"info":"ok"} gives code 200, and
                // the message falls back the same way from "message" to "info".
                val code = (json.get("code") ?: json.get("status"))?.asInt ?: 0
                val message = json.get("message")?.asString ?: json.get("info")?.asString ?: "注册失败"
                // On success the caller receives the typed username and password through the
                // result Intent, but only after the user confirms the dialog.
                if (code == 200) {
                    AlertDialog.Builder(this@RegisterActivity)
                        .setTitle("注册成功")
                        .setMessage("账号已注册成功，请登录。")
                        .setPositiveButton("确定") { _, _ ->
                            setResult(
                                RESULT_OK,
                                Intent()
                                    .putExtra(EXTRA_USERNAME, username)
                                    .putExtra(EXTRA_PASSWORD, password)
                            )
                            finish()
                        }
                        .show()
                } else {
                    // Clearing the old code before refreshing keeps it from being resubmitted
                    // against the new image.
                    binding.registerCaptchaInput.setText("")
                    refreshCaptcha()
                    showMessage(message)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                binding.registerCaptchaInput.setText("")
                refreshCaptcha()
                showMessage("网络错误：${e.javaClass.simpleName}: ${e.message}")
            } finally {
                // Runs on success, failure and cancellation alike, so the button can never stay
                // disabled.
                binding.registerSubmitButton.isEnabled = true
                binding.registerSubmitButton.text = "立即注册"
            }
        }
    }

    private fun validateInput(
        username: String,
        password: String,
        confirmPassword: String,
        phone: String,
        captcha: String
    ): String? {
        if (username.isEmpty()) return "用户名不能为空"
        // Inclusive bounds: "abc" (3) fails and a 20-character name passes. The checks run in
        // order and return the first message that applies. A null result means every check passed.
        if (username.length !in 4..20) return "用户名长度必须在4-20个字符之间"
        if (!Regex("^[a-zA-Z0-9_]+$").matches(username)) return "用户名只能包含字母、数字和下划线"
        val reserved = setOf("admin", "root", "system", "test", "guest")
        // The name is lowercased first, so "Admin" or "ROOT" are rejected as well.
        if (reserved.contains(username.lowercase())) return "该用户名已被系统保留"

        if (password.isEmpty()) return "密码不能为空"
        if (password != confirmPassword) return "两次密码输入不一致"
        // Requires exactly 11 digits, starting with 1 and then a digit from 3 to 9. "13812345678"
        // passes, while "12812345678" and "1381234567" fail.
        if (!Regex("^1[3-9]\\d{9}$").matches(phone)) return "手机号格式不正确"
        if (captcha.isEmpty()) return "请输入图形验证码"
        return null
    }

    private fun loadCaptchaBytes(): ByteArray {
        // The timestamp makes each URL unique, so an intermediate cache cannot return an old
        // image.
        val url = URL("${AppConfig.CAPTCHA_API_URL}?t=${System.currentTimeMillis()}")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10000
            readTimeout = 10000
            setRequestProperty("Cache-Control", "no-cache")
            setRequestProperty("Accept", "image/*")
            // Re-sending the stored cookie keeps later refreshes in the same server session.
            sessionCookie.takeIf { it.isNotBlank() }?.let {
                setRequestProperty("Cookie", it)
            }
        }
        // Keep the session cookie so the register request is checked against this captcha
        val cookies = connection.headerFields["Set-Cookie"].orEmpty()
        if (cookies.isNotEmpty()) {
            // Keeps only the name=value part of each cookie and drops its attributes. For example
            // "SID=abc; Path=/" and "X=1; HttpOnly" become "SID=abc; X=1". If no Set-Cookie
            // arrives, the earlier value is kept.
            sessionCookie = cookies.joinToString("; ") { it.substringBefore(";") }
        }

        // A non-2xx body is read from errorStream. It is then passed to BitmapFactory, which
        // returns null for data it cannot decode.
        val stream = if (connection.responseCode in 200..299) {
            connection.inputStream
        } else {
            connection.errorStream
        }
        return stream.use { input ->
            val output = ByteArrayOutputStream()
            input.copyTo(output)
            output.toByteArray()
        }
    }

    private fun postRegister(
        username: String,
        password: String,
        confirmPassword: String,
        phone: String,
        captcha: String
    ): String {
        // Each key and value is encoded separately, so "&", "=" or spaces inside a field cannot
        // split the form. For example "a b&c" is sent as "a+b%26c".
        val payload = mapOf(
            "username" to username,
            "password" to password,
            "confirmPassword" to confirmPassword,
            "phone" to phone,
            "captcha" to captcha
        ).entries.joinToString("&") {
            "${encode(it.key)}=${encode(it.value)}"
        }

        val url = URL(AppConfig.REGISTER_API_URL)
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10000
            readTimeout = 10000
            doOutput = true
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            setRequestProperty("Accept", "application/json")
            sessionCookie.takeIf { it.isNotBlank() }?.let {
                setRequestProperty("Cookie", it)
            }
        }
        // The body must be written before responseCode is read, because reading it completes the
        // request. Closing the writer also flushes the payload.
        connection.outputStream.bufferedWriter(Charsets.UTF_8).use { writer ->
            writer.write(payload)
        }

        val stream = if (connection.responseCode in 200..299) {
            connection.inputStream
        } else {
            connection.errorStream
        }
        // The raw body is returned unparsed. submitRegister does the JSON handling.
        return stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
    }

    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    /**
     * The title is fixed to the registration-failure text, even for validation messages and
     * captcha load errors.
     */
    private fun showMessage(message: String) {
        val dialogBinding = DialogErrorBinding.inflate(LayoutInflater.from(this))
        val dialog = AlertDialog.Builder(this)
            .setView(dialogBinding.root)
            .create()
        dialogBinding.dialogTitle.text = "注册失败"
        dialogBinding.dialogMessage.text = message
        dialogBinding.dialogButton.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels pending launches so no coroutine updates views after the activity is destroyed.
        scope.cancel()
    }
}
