package net.ip12345.whalevpn.activity

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonObject
import kotlinx.coroutines.Job
import net.ip12345.whalevpn.AppConfig
import net.ip12345.whalevpn.R
import net.ip12345.whalevpn.databinding.ActivityConnectionBinding
import net.ip12345.whalevpn.preference.OscPrefKey
import net.ip12345.whalevpn.preference.accessor.getBooleanPrefValue
import net.ip12345.whalevpn.preference.accessor.getIntPrefValue
import net.ip12345.whalevpn.service.ACTION_VPN_DISCONNECT
import net.ip12345.whalevpn.service.Sk5VpnService

class ConnectionActivity : AppCompatActivity() {
    private lateinit var binding: ActivityConnectionBinding
    private lateinit var prefs: SharedPreferences
    private lateinit var vpnPrefs: SharedPreferences

    private var selectedNodeId = 0
    private var selectedType = ""
    private var selectedAreaName: String? = null
    private var selectedAreaCityName: String? = null
    private var selectedAreaAddress: String? = null
    private var selectedNationwideRandom = true
    private var initialSelectionChanged = false
    private var areaPreparedForNextConnect = false
    private var currentConnectedNodeId = 0
    private var currentConnectedCityName = ""
    internal var isConnected = false
    internal var isConnecting = false
    private var isCancelling = false
    private var isSwitchingIp = false
    private var userDisconnected = false
    private lateinit var areaSelectionLauncher: ActivityResultLauncher<Intent>
    private var credentialJob: Job? = null
    private var planUpdated = false

    companion object

    private fun disconnectAndOpenAccountList() {
        // Pending credential work is cancelled and the flags are cleared before the disconnect
        // intent is sent.
        credentialJob?.cancel()
        userDisconnected = true
        isConnecting = false
        isConnected = false
        isCancelling = false
        this.startService(Intent(this, Sk5VpnService::class.java).setAction(ACTION_VPN_DISCONNECT))
        openAccountList()
    }

    private fun openAccountList() {
        finish()
    }

    private fun openCustomerService() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.CUSTOMER_SERVICE_URL))
        // If no app can handle the URL, startActivity throws; a toast is shown instead of
        // crashing.
        runCatching {
            startActivity(intent)
        }.onFailure {
            Toast.makeText(this, "无法打开客服页面", Toast.LENGTH_SHORT).show()
        }
    }

    // ==================== UI 设置 ====================

    private fun setupUI() {
        binding.btnLogout.setOnClickListener { returnToAccountList() }
        binding.btnCustomerService.setOnClickListener { openCustomerService() }

        binding.layoutRenewal.contentDescription = "购买续费"
        (binding.layoutRenewal.getChildAt(1) as? TextView)?.text = "购买续费"

        binding.layoutSelectArea.setOnClickListener {
            // Marks the initial selection as changed before the picker opens.
            initialSelectionChanged = true
            val intent = AreaActivity.createIntent(this, selectedType)
            areaSelectionLauncher.launch(intent)
        }

        binding.btnConnect.setOnClickListener {
            // Taps during an in-flight connect are ignored, so a second connect cannot start.
            if (isConnecting) return@setOnClickListener
            resetDebugLog(if (isConnected) "switch_click" else "connect_click")
            debugLog(
                "button click isConnected=$isConnected selectedNodeId=$selectedNodeId selectedName=$selectedAreaName selectedCity=$selectedAreaCityName nationwide=$selectedNationwideRandom"
            )
            // While connected, the same button switches IP instead of connecting.
            if (isConnected) switchIp()
            else {
                // An area must be chosen unless nationwide random is on.
                if (selectedAreaAddress == null && !selectedNationwideRandom) {
                    Toast.makeText(this, "请先选择地区", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                debugLog("start connectVPN")
                connectVPN()
            }
        }

        binding.btnDisconnect.setOnClickListener { cancelConnect() }

        binding.layoutAccountInfo.setOnClickListener {
            startActivity(Intent(this, AccountInfoActivity::class.java))
        }

        binding.layoutRenewal.setOnClickListener { showRenewalDialog() }

        // 重连设置
        binding.switchReconnect.isChecked = getBooleanPrefValue(OscPrefKey.RECONNECTION_ENABLED, vpnPrefs)
        binding.etReconnectCount.setText(getIntPrefValue(OscPrefKey.RECONNECTION_COUNT, vpnPrefs).toString())
        binding.etReconnectSeconds.setText(getIntPrefValue(OscPrefKey.RECONNECTION_INTERVAL, vpnPrefs).toString())
        binding.switchReconnect.setOnCheckedChangeListener { _, checked ->
            vpnPrefs.edit().putBoolean("RECONNECTION_ENABLED", checked).apply()
        }
        binding.etReconnectCount.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                // Non-numeric or empty input falls back to 3, and numbers are clamped to 1..10.
                // For example, "25" is stored as 10. The field is then rewritten so it shows the
                // stored value.
                val value = binding.etReconnectCount.text.toString().toIntOrNull()?.coerceIn(1, 10) ?: 3
                vpnPrefs.edit().putInt("RECONNECTION_COUNT", value).apply()
                binding.etReconnectCount.setText(value.toString())
            }
        }
        binding.etReconnectSeconds.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                // The interval is clamped to 3..60 seconds and falls back to 10 when unparsable.
                // For example, "0" becomes 3.
                val value = binding.etReconnectSeconds.text.toString().toIntOrNull()?.coerceIn(3, 60) ?: 10
                vpnPrefs.edit().putInt("RECONNECTION_INTERVAL", value).apply()
                binding.etReconnectSeconds.setText(value.toString())
            }
        }
    }

    // ==================== VPN 连接 ====================

    private fun cancelConnect() {
        credentialJob?.cancel()
        cancelFailoverWatch()
        userDisconnected = true
        isConnecting = false
        isCancelling = false
        isConnected = false
        isSwitchingIp = false
        // Node id 0 and an empty city name mean no connected node.
        areaPreparedForNextConnect = false
        currentConnectedNodeId = 0
        currentConnectedCityName = ""

        binding.logoImage.clearAnimation()
        binding.btnConnect.text = "一键换IP"
        binding.btnConnect.setBackgroundResource(R.drawable.bg_connect_button_new)
        binding.tvConnectionStatus.text = "未连接"
        binding.tvConnectionStatus.setTextColor(getColor(R.color.disconnected))
        // Area selection is re-enabled once disconnected.
        binding.layoutSelectArea.isClickable = true
        binding.layoutSelectArea.isEnabled = true
        binding.tvSelectedArea.setTextColor(getColor(android.R.color.white))

        this.startService(Intent(this, Sk5VpnService::class.java).setAction(ACTION_VPN_DISCONNECT))
        Toast.makeText(this, "已断开连接", Toast.LENGTH_SHORT).show()
    }

    private fun updatePlanExpireFromNodes(json: com.google.gson.JsonObject) {
        if (planUpdated) return
        // A data or plan field that is not an object counts as absent, so nothing is written.
        val data = json.get("data")?.takeIf { it.isJsonObject }?.asJsonObject
        val plan = data?.get("plan")?.takeIf { it.isJsonObject }?.asJsonObject
        val expireAt = plan?.get("expire_at")?.takeUnless { it.isJsonNull }?.asString
        // A missing, null or blank expire_at leaves both stored values untouched.
        if (expireAt.isNullOrBlank()) return
        // If device_count is absent or null, the previously stored count is kept, or 0 if none was
        // stored.
        val deviceCount = plan?.get("device_count")?.takeUnless { it.isJsonNull }?.asInt
            ?: prefs.getInt("current_device_count", 0)
        prefs.edit()
            .putString("current_expire_at", expireAt)
            .putInt("current_device_count", deviceCount)
            .apply()
    }

}
