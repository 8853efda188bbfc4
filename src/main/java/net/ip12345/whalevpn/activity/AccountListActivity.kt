/*
 * Shows the VPN accounts that belong to the logged-in user, lets the user search them and hands
 * the chosen one to the connection screen. On start and on refresh, the stored login token is sent
 * to the accounts API, and the JSON reply is parsed into VpnAccount values. Entries with an empty
 * login or password are dropped, and the rest are kept in allAccounts. The search box and each
 * reload then re-filter allAccounts and rebuild the list of rows. The login_prefs
 * SharedPreferences is shared with the login and connection screens, which read the token and the
 * chosen account from it.
 */
package net.ip12345.whalevpn.activity

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import net.ip12345.whalevpn.AppConfig
import net.ip12345.whalevpn.R
import net.ip12345.whalevpn.databinding.ActivityAccountListBinding
import net.ip12345.whalevpn.databinding.DialogErrorBinding

/**
 * Works in one order: onCreate binds the views and opens prefs before setupUI and loadAccounts,
 * because both read binding and prefs.
 */
class AccountListActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAccountListBinding
    private lateinit var prefs: SharedPreferences
    /**
     * Uses the Main dispatcher, so code inside launch can touch views directly. The SupervisorJob
     * keeps one failed load from cancelling the scope for later refreshes, and onDestroy cancels
     * the scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Built only in loadAccounts, where any field missing from the JSON becomes an empty string,
     * except type and typeName, which have their own fallbacks.
     */
    data class VpnAccount(
        val type: Int,
        val typeName: String,
        val account: String,
        val password: String,
        val expireAt: String,
        val productName: String,
        val region: String
    )

    /**
     * Holds the full usable list from the last successful load. Every search filters this list and
     * never the network, and an empty list means nothing usable was loaded.
     */
    private var allAccounts = listOf<VpnAccount>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAccountListBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.versionText.text = "版本号：${AppConfig.APP_VERSION}"

        prefs = getSharedPreferences("login_prefs", Context.MODE_PRIVATE)

        setupUI()
        loadAccounts()
    }

    /**
     * Removing the token on logout means loadAccounts sends the user straight back to login if
     * this screen is reopened.
     */
    private fun setupUI() {
        binding.btnLogout.setOnClickListener {
            prefs.edit {
                remove("login_info")
                remove("login_token")
                remove("login_user")
                remove("user_info")
                remove("current_user")
                remove("current_pass")
                remove("type")
            }
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }

        binding.btnRefresh.setOnClickListener {
            loadAccounts()
        }

        binding.searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                renderAccounts(filterAccounts(s?.toString().orEmpty()))
            }
            override fun afterTextChanged(s: Editable?) = Unit
        })
    }

    /**
     * Trims the query and matches it as a case-insensitive substring of the account, expireAt or
     * typeName; for example, "abc" matches account "ABC01". A blank query returns the whole list.
     */
    private fun filterAccounts(keyword: String): List<VpnAccount> {
        val query = keyword.trim()
        if (query.isEmpty()) return allAccounts
        return allAccounts.filter {
            it.account.contains(query, ignoreCase = true) ||
                it.expireAt.contains(query, ignoreCase = true) ||
                it.typeName.contains(query, ignoreCase = true)
        }
    }

    private fun loadAccounts() {
        // A missing and an empty token are both treated as expired, so the user is sent to login
        // only after pressing the dialog button.
        val token = prefs.getString("login_token", "") ?: ""
        if (token.isEmpty()) {
            showErrorDialog("登录已过期，请重新登录") {
                startActivity(Intent(this, LoginActivity::class.java))
                finish()
            }
            return
        }

        // Disables refresh while a request runs; the finally block turns it back on on every path,
        // including early returns.
        binding.btnRefresh.isEnabled = false
        binding.tvRefreshText.text = "加载中..."
        binding.accountContainer.removeAllViews()
        addStatusView("姝ｅ湪鑾峰彇璐﹀彿...")

        scope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    // The token is URL-encoded as a query parameter, and the blocking read runs on
                    // the IO dispatcher.
                    URL(AppConfig.ACCOUNTS_API_URL + "?token=" + URLEncoder.encode(token, "UTF-8"))
                        .readText(Charsets.UTF_8)
                }
                val json = Gson().fromJson(response, JsonObject::class.java)
                // Takes "code", or failing that "status"; if neither exists the code is 0, which
                // falls through to the non-200 error path.
                val code = json.get("code")?.asInt ?: json.get("status")?.asInt ?: 0
                val message = json.get("message")?.asString
                    ?: json.get("info")?.asString
                    ?: "鑾峰彇璐﹀彿澶辫触"

                if (code != 200) {
                    // Only 401 sends the user back to login; any other non-200 code just shows the
                    // server message in the list area.
                    if (code == 401) {
                        showErrorDialog(message) {
                            startActivity(Intent(this@AccountListActivity, LoginActivity::class.java))
                            finish()
                        }
                    } else {
                        renderError(message)
                    }
                    return@launch
                }

                val accounts = mutableListOf<VpnAccount>()
                json.getAsJsonObject("data")
                    ?.getAsJsonArray("accounts")
                    ?.forEach { item ->
                        val obj = item.asJsonObject
                        // A missing type defaults to 3, so typeName falls back to the dynamic
                        // label; only type 1 gets the static label.
                        val type = obj.get("type")?.asInt ?: 3
                        accounts.add(
                            VpnAccount(
                                type = type,
                                typeName = obj.get("type_name")?.asString ?: if (type == 1) "静态账号" else "动态账号",
                                account = obj.get("account")?.asString ?: "",
                                password = obj.get("password")?.asString ?: "",
                                expireAt = obj.get("expire_at")?.asString ?: "",
                                productName = obj.get("product_name")?.asString ?: "",
                                region = obj.get("region")?.asString ?: ""
                            )
                        )
                    }

                // Only accounts with both a login and a password are usable
                allAccounts = accounts.filter { it.account.isNotEmpty() && it.password.isNotEmpty() }
                // Re-applies the current search text, so a refresh keeps the user's filter.
                renderAccounts(filterAccounts(binding.searchInput.text?.toString().orEmpty()))
            } catch (e: CancellationException) {
                // Rethrows cancellation so that destroying the activity stops the coroutine
                // instead of showing a network error.
                throw e
            } catch (e: Exception) {
                renderError("请检查网络连接")
            } finally {
                binding.btnRefresh.isEnabled = true
                binding.tvRefreshText.text = "刷新"
            }
        }
    }

    private fun renderAccounts(accounts: List<VpnAccount>) {
        binding.accountContainer.removeAllViews()
        binding.tvSubtitle.text = "选择有效账号后进入连接页"

        if (accounts.isEmpty()) {
            // Tells two empty cases apart: no usable accounts at all, or accounts that the search
            // does not match.
            addStatusView(if (allAccounts.isEmpty()) "暂无有效动态/静态账号" else "没有匹配的账号")
            return
        }

        accounts.forEach { account ->
            val itemView = LayoutInflater.from(this).inflate(
                R.layout.item_account,
                binding.accountContainer,
                false
            )
            val typeBadge = itemView.findViewById<TextView>(R.id.tvAccountType)
            // Type 1 gets the static badge, and every other value, including the default 3, gets
            // the dynamic badge.
            if (account.type == 1) {
                typeBadge.text = "静"
                typeBadge.setTextColor(Color.parseColor("#16A881"))
                typeBadge.setBackgroundResource(R.drawable.bg_account_type_static)
            } else {
                typeBadge.text = "动"
                typeBadge.setTextColor(Color.parseColor("#38BDF8"))
                typeBadge.setBackgroundResource(R.drawable.bg_account_type_dynamic)
            }
            itemView.findViewById<TextView>(R.id.tvAccountName).text = account.account
            // An empty expiry is shown as the permanent label.
            itemView.findViewById<TextView>(R.id.tvExpireAt).text = "到期时间：${account.expireAt.ifEmpty { "永久" }}"
            itemView.findViewById<TextView>(R.id.btnConnect).setOnClickListener {
                openConnection(account)
            }
            binding.accountContainer.addView(itemView)
        }
    }

    /**
     * Saves the chosen account to prefs and also passes the same values as intent extras. This
     * activity is not finished, so back returns to the list.
     */
    private fun openConnection(account: VpnAccount) {
        prefs.edit {
            // user_info is stored as JSON with conn_max fixed to "-" and end_time set to the
            // account's expiry.
            putString("user_info", Gson().toJson(mapOf("conn_max" to "-", "end_time" to account.expireAt)))
            putString("current_user", account.account)
            putString("current_pass", account.password)
            putString("current_expire_at", account.expireAt)
            putString("type", account.type.toString())
        }
        startActivity(Intent(this, ConnectionActivity::class.java).apply {
            putExtra(ConnectionActivity.EXTRA_TYPE, account.type.toString())
            putExtra(ConnectionActivity.EXTRA_ACCOUNT, account.account)
            putExtra(ConnectionActivity.EXTRA_PASSWORD, account.password)
            putExtra(ConnectionActivity.EXTRA_EXPIRE_AT, account.expireAt)
        })
    }

    /**
     * Clears any rows first, so the error message is the only entry in the list area.
     */
    private fun renderError(message: String) {
        binding.accountContainer.removeAllViews()
        binding.tvSubtitle.text = "璐﹀彿鍔犺浇澶辫触"
        addStatusView(message)
    }

    private fun addStatusView(text: String) {
        binding.accountContainer.addView(TextView(this).apply {
            this.text = text
            textSize = 16f
            setTextColor(getColor(R.color.disconnected))
            gravity = Gravity.CENTER
            setPadding(0, 80, 0, 80)
        })
    }

    /**
     * onDismiss runs only when the dialog's own button is pressed; closing it any other way skips
     * the callback.
     */
    private fun showErrorDialog(message: String, onDismiss: (() -> Unit)? = null) {
        val dialogBinding = DialogErrorBinding.inflate(LayoutInflater.from(this))
        val dialog = AlertDialog.Builder(this).setView(dialogBinding.root).create()
        dialogBinding.dialogMessage.text = message
        dialogBinding.dialogButton.setOnClickListener {
            dialog.dismiss()
            onDismiss?.invoke()
        }
        dialog.show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here stops an in-flight load from updating views after the activity is gone.
        scope.cancel()
    }
}
