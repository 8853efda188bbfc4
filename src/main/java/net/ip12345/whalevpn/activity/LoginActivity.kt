/*
 * Shows a login form that restores remembered credentials from the "login_prefs" preferences and
 * posts the username and password as a URL-encoded form to the login endpoint on an IO thread. On
 * a result code of 200 it saves the remember flags, the credentials and the returned data, then
 * starts ConnectionActivity and finishes. A registration screen can be launched and hands back a
 * username and password to fill in the form. Network work runs in a main-thread coroutine scope
 * that onDestroy cancels. onCreate must assign prefs before the other methods run, because they
 * all read or write it.
 */
package net.ip12345.whalevpn.activity

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import com.google.gson.Gson
import com.google.gson.JsonObject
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
import net.ip12345.whalevpn.R
import net.ip12345.whalevpn.databinding.ActivityLoginBinding
import net.ip12345.whalevpn.databinding.DialogErrorBinding

class LoginActivity : AppCompatActivity() {
    private lateinit var binding: ActivityLoginBinding
    private lateinit var prefs: SharedPreferences
    private lateinit var registerLauncher: ActivityResultLauncher<Intent>
    /**
     * Runs on the main dispatcher so results can update views directly after withContext returns.
     * SupervisorJob keeps the scope usable for later logins when one launched job fails.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    /**
     * Blocking call that must run off the main thread; performLogin wraps it in Dispatchers.IO.
     * Keys and values are encoded separately, so username "a b" and password "x&y" become
     * "username=a+b&password=x%26y".
     */
    private fun postForm(url: String, params: Map<String, String>): String {
        val payload = params.entries.joinToString("&") { (key, value) ->
            "${encode(key)}=${encode(value)}"
        }

        // The connect and read timeouts are each 10 seconds, and a timeout surfaces as an
        // exception in performLogin's generic catch.
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10_000
            readTimeout = 10_000
            doOutput = true
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
        }

        conn.outputStream.writer(Charsets.UTF_8).use { it.write(payload) }

        // A status outside 200..299 reads the error stream instead, so the server's error body
        // still reaches the JSON parsing in performLogin.
        val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
        return stream.bufferedReader().use { it.readText() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.versionText.text = "版本号：${AppConfig.APP_VERSION}"

        // The same file holds the remember flags, the credentials, the login token and the
        // current-account context written later by openConnectionPage.
        prefs = getSharedPreferences("login_prefs", MODE_PRIVATE)

        // 注册页回传：注册成功后自动填充账号密码
        registerLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // A missing extra becomes an empty string, and the blank checks below then leave
                // the existing field text untouched.
                val username = result.data?.getStringExtra(RegisterActivity.EXTRA_USERNAME).orEmpty()
                val password = result.data?.getStringExtra(RegisterActivity.EXTRA_PASSWORD).orEmpty()
                if (username.isNotBlank()) {
                    binding.usernameInput.setText(username)
                    // Forces remember-account on so that a successful login right after
                    // registration stores the new username.
                    binding.rememberAccountCheck.isChecked = true
                }
                if (password.isNotBlank()) {
                    binding.passwordInput.setText(password)
                }
            }
        }

        // Runs before the register callback can fire, so a returned registration overrides the
        // restored values.
        loadSavedCredentials()
        setupLoginButton()
        setupRegisterButton()
        setupPasswordToggle()
        setupPrivacyPolicy()
    }

    private fun setupPrivacyPolicy() {
        binding.tvPrivacyPolicy.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.PRIVACY_POLICY_URL)))
        }
    }

    private fun loadSavedCredentials() {
        // The saved strings only reach the fields when their remember flag is true; the checkboxes
        // always mirror the stored flags, which default to false.
        val savedUsername = prefs.getString("username", "")
        val savedPassword = prefs.getString("password", "")
        val rememberAccount = prefs.getBoolean("remember_account", false)
        val rememberPassword = prefs.getBoolean("remember_password", false)

        binding.rememberAccountCheck.isChecked = rememberAccount
        binding.rememberPasswordCheck.isChecked = rememberPassword

        if (rememberAccount) {
            binding.usernameInput.setText(savedUsername)
        }
        if (rememberPassword) {
            binding.passwordInput.setText(savedPassword)
        }
    }

    private fun setupLoginButton() {
        binding.loginButton.setOnClickListener {
            val user = binding.usernameInput.text.toString().trim()
            // The password is trimmed like the username, so the trimmed value is the one sent and
            // stored.
            val pass = binding.passwordInput.text.toString().trim()
            if (user.isEmpty() || pass.isEmpty()) {
                showErrorDialog("\u7490\ufe40\u5f7f\u7035\u55d9\u721c\u6d93\u5d88\u5158\u6d93\u8679\u2516")
                return@setOnClickListener
            }
            performLogin(user, pass)
        }
    }

    private fun setupRegisterButton() {
        binding.registerButton.setOnClickListener {
            registerLauncher.launch(Intent(this, RegisterActivity::class.java))
        }
    }

    private fun setupPasswordToggle() {
        // Visibility state lives in this captured local, so each listener toggles from hidden on
        // its first click.
        var isPasswordVisible = false
        binding.btnTogglePassword.setOnClickListener {
            isPasswordVisible = !isPasswordVisible
            if (isPasswordVisible) {
                binding.passwordInput.inputType =
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                binding.btnTogglePassword.setImageResource(R.drawable.ic_visibility)
            } else {
                binding.passwordInput.inputType =
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                binding.btnTogglePassword.setImageResource(R.drawable.ic_visibility_off)
            }
            // Places the cursor at the end of the text after the input type swap; an empty or null
            // text gives position 0.
            binding.passwordInput.setSelection(binding.passwordInput.text?.length ?: 0)
        }
    }

    private fun showErrorDialog(message: String) {
        val dialogBinding = DialogErrorBinding.inflate(LayoutInflater.from(this))
        val dialog = AlertDialog.Builder(this).setView(dialogBinding.root).create()
        dialogBinding.dialogMessage.text = message
        dialogBinding.dialogButton.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    private fun performLogin(user: String, pass: String) {
        // Disabling the button blocks duplicate submissions until the finally block re-enables it.
        binding.loginButton.isEnabled = false
        binding.loginButton.text = "登录中..."
        // Scales the button to 102.5% around its centre and back every 500 ms with no end; each
        // failure path must clear it explicitly.
        val scaleAnim = ScaleAnimation(
            1f, 1.025f, 1f, 1.025f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        ).apply {
            duration = 500
            repeatMode = Animation.REVERSE
            repeatCount = Animation.INFINITE
        }
        binding.loginButton.startAnimation(scaleAnim)
        scope.launch {
            try {
                val body = withContext(Dispatchers.IO) {
                    postForm(
                        AppConfig.LOGIN_API_URL,
                        mapOf("username" to user, "password" to pass)
                    )
                }
                val json = Gson().fromJson(body, JsonObject::class.java)
                // "code" takes priority over "status"; for example, {"status":200} alone yields
                // 200, while a body with neither field yields 0 and takes the failure branch.
                val code = (json.get("code") ?: json.get("status"))?.asInt ?: 0
                val msg = json.get("message")?.asString ?: json.get("info")?.asString
                    ?: "\u9427\u8bf2\u7d8d\u6fb6\u8fab\u89e6"
                // Only the exact value 200 counts as success; any other value shows msg.
                if (code == 200) {
                    val rememberAccount = binding.rememberAccountCheck.isChecked
                    val rememberPassword = binding.rememberPasswordCheck.isChecked

                    // Unchecked boxes remove the stored value rather than blanking it, so
                    // loadSavedCredentials falls back to its empty default.
                    prefs.edit {
                        putBoolean("remember_account", rememberAccount)
                        putBoolean("remember_password", rememberPassword)
                        if (rememberAccount) {
                            putString("username", user)
                        } else {
                            remove("username")
                        }
                        if (rememberPassword) {
                            putString("password", pass)
                        } else {
                            remove("password")
                        }
                    }

                    val data = json.getAsJsonObject("data")

                    // Stores the whole data object as text plus the token and the server-side
                    // username, which falls back to the typed name.
                    prefs.edit {
                        putString("login_info", data.toString())
                        val token = data.get("token")?.asString.orEmpty()
                        putString("login_token", token)
                        putString("login_user", data.get("username")?.asString ?: user)
                    }
                    // The password goes on only when remember-password is checked; otherwise an
                    // empty string is passed.
                    openConnectionPage(data.get("username")?.asString ?: user, if (rememberPassword) pass else "")
                    finish()
                } else {
                    binding.loginButton.clearAnimation()
                    binding.loginButton.text = "登录"
                    showErrorDialog(msg)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                binding.loginButton.clearAnimation()
                binding.loginButton.text = "登录"
                showErrorDialog("\u7f03\u6220\u7cb6\u95bf\u6b12\ue1e4: ${e.javaClass.simpleName}: ${e.message}")
            } finally {
                // Runs on every path, including after finish() on success.
                binding.loginButton.isEnabled = true
            }
        }
    }

    private fun openConnectionPage(account: String, password: String) {
        // 未保存类型时默认使用类型3
        val type = prefs.getString("type", "3") ?: "3"

        // 先写入当前账号上下文
        prefs.edit {
            // Resets the expiry, device count and user_info placeholders so the next screen starts
            // from this account's context rather than a previous one's.
            putString("current_user", account)
            putString("current_pass", password)
            putString("current_expire_at", "")
            putInt("current_device_count", 0)
            putString(
                "user_info", Gson().toJson(
                    mapOf(
                        "conn_max" to "-",
                        "end_time" to ""
                    )
                )
            )
        }
        val intent = Intent(this, ConnectionActivity::class.java).apply {
            putExtra(ConnectionActivity.EXTRA_TYPE, type)
            putExtra(ConnectionActivity.EXTRA_ACCOUNT, account)
            putExtra(ConnectionActivity.EXTRA_PASSWORD, password)
            // Sets the refresh flag to true on every login from this screen.
            putExtra(ConnectionActivity.EXTRA_REFRESH_LOGIN_ACCOUNT, true)
        }
        startActivity(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any login still in flight; its finally block still runs.
        scope.cancel()
    }
}
