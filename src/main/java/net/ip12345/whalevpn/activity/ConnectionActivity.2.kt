package net.ip12345.whalevpn.activity

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import net.ip12345.whalevpn.R
import net.ip12345.whalevpn.Sk5HomeData
import net.ip12345.whalevpn.databinding.ActivityConnectionBinding
import java.util.LinkedHashSet

class ConnectionActivity : AppCompatActivity() {

    private lateinit var areaSelectionLauncher: ActivityResultLauncher<Intent>
    private lateinit var binding: ActivityConnectionBinding
    private lateinit var prefs: SharedPreferences
    private lateinit var vpnPrefs: SharedPreferences
    private lateinit var purchaseLauncher: ActivityResultLauncher<Intent>
    private lateinit var vpnPreparationLauncher: ActivityResultLauncher<Intent>
    /**
     * With SupervisorJob, one failing coroutine does not cancel the others in this scope. Work
     * resumes on the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    private var selectedType: String = ""
    private var selectedNodeId: Int = 0
    private var userDisconnected = false
    private var isConnecting = false
    private var isConnected = false
    private var isCancelling = false
    private var isSwitchingIp = false
    private var currentConnectedNodeId: Int = 0
    private var rawNodesJson: JsonObject? = null
    private var selectedAreaAddress: String? = null
    private var selectedAreaCityName: String? = null
    private var selectedAreaName: String? = null
    private var selectedAreaPort: String? = null
    private var selectedNationwideRandom = true
    /**
     * Insertion order is kept, so attempted nodes stay in the order they were tried.
     */
    private val attemptedNodeIds: MutableSet<Int> = LinkedHashSet()
    private var currentConnectedCityName: String = ""
    private lateinit var connectionListener: SharedPreferences.OnSharedPreferenceChangeListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityConnectionBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.versionText.text = "版本号：2026.1.196"

        prefs = getSharedPreferences("login_prefs", MODE_PRIVATE)
        vpnPrefs = PreferenceManager.getDefaultSharedPreferences(this)
        connectionListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            when (key) {
                "ROOT_STATE" -> {
                    val connected = vpnPrefs.getBoolean("ROOT_STATE", false)
                    debugLog("pref ROOT_STATE=$connected isConnecting=$isConnecting selectedNodeId=$selectedNodeId")
                    runOnUiThread {
                        if (connected) {
                            isConnecting = false
                            isConnected = true
                            isCancelling = false
                            isSwitchingIp = false
                            userDisconnected = false
                            // The connected node is whatever was selected when ROOT_STATE turned
                            // true, so a selection made while connecting is recorded as the
                            // connected node.
                            currentConnectedNodeId = selectedNodeId
                            currentConnectedCityName = selectedAreaCityName ?: ""
                            rememberRandomNode(currentConnectedNodeId)
                            cancelFailoverWatch()
                            // Attempts are cleared only on success, so one failover sequence never
                            // retries a node it has already tried.
                            attemptedNodeIds.clear()
                            updateConnectionUI()
                            fetchIpInfo()
                            // 连接成功，重置复连计时
                            net.ip12345.whalevpn.preference.accessor.resetReconnectionLife(vpnPrefs)
                        } else {
                            // Snapshot the flags before they are reset, because the branches below
                            // must react to the state the connection was in, not the cleared
                            // state.
                            val wasConnecting = isConnecting
                            val wasConnected = isConnected
                            val wasCancelling = isCancelling
                            val wasSwitchingIp = isSwitchingIp
                            isConnecting = false
                            isConnected = false
                            isCancelling = false
                            currentConnectedNodeId = 0
                            currentConnectedCityName = ""
                            resetConnectionUI()

                            // 检查是否有错误信息
                            val errorMsg = vpnPrefs.getString("ERROR_MESSAGE", "") ?: ""
                            if (errorMsg.isNotEmpty()) {
                                binding.tvIpInfo.text = errorMsg
                                binding.tvIpInfo.setTextColor(getColor(android.R.color.holo_red_dark))
                                isSwitchingIp = false
                                // A real-name message stops any pending failover. Retrying another
                                // node would hit the same requirement.
                                if (isRealNameMessage(errorMsg)) {
                                    cancelFailoverWatch()
                                    showRealNamePrompt()
                                } else if (wasConnecting && shouldFailoverForMessage(errorMsg)) {
                                    // Restore the switch flag cleared above, so a failover started
                                    // during an IP switch is still treated as part of that switch.
                                    isSwitchingIp = wasSwitchingIp
                                    tryAutoFailover(errorMsg)
                                } else {
                                    Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show()
                                    showConnectDebugDialog(errorMsg)
                                }
                            } else if (wasCancelling) {
                                isSwitchingIp = false
                                Toast.makeText(this, "VPN 已断开", Toast.LENGTH_SHORT).show()
                            } else if (userDisconnected) {
                                isSwitchingIp = false
                                Toast.makeText(this, "VPN 已断开", Toast.LENGTH_SHORT).show()
                            } else if (wasSwitchingIp) {
                                debugLog("suppress transient disconnect during switch")
                            } else if (wasConnecting) {
                                Toast.makeText(this, "连接失败", Toast.LENGTH_SHORT).show()
                            } else if (wasConnected) {
                                Toast.makeText(this, "VPN 已断开", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
                "sk5_exit_ip", "sk5_exit_location", "sk5_exit_status" -> {
                    runOnUiThread {
                        showHeartbeatExitInfoIfAvailable()
                    }
                }
                "ERROR_MESSAGE" -> {
                    // An empty message is ignored, so clearing ERROR_MESSAGE does not change the
                    // UI.
                    val errorMsg = vpnPrefs.getString("ERROR_MESSAGE", "") ?: ""
                    if (errorMsg.isNotEmpty()) {
                        debugLog("pref ERROR_MESSAGE=$errorMsg")
                        runOnUiThread {
                            binding.tvIpInfo.text = errorMsg
                            binding.tvIpInfo.setTextColor(getColor(android.R.color.holo_red_dark))
                            binding.tvConnectionStatus.text = "未连接"
                            binding.tvConnectionStatus.setTextColor(getColor(R.color.disconnected))
                            binding.statusDot.setBackgroundResource(R.drawable.bg_status_dot)
                            binding.btnConnect.text = "一键换IP"
                            binding.btnConnect.setBackgroundResource(R.drawable.bg_connect_button_new)
                            binding.logoImage.clearAnimation()
                            isConnected = false
                            if (isRealNameMessage(errorMsg)) {
                                cancelFailoverWatch()
                                isConnecting = false
                                showRealNamePrompt()
                            } else if (isConnecting && shouldFailoverForMessage(errorMsg)) {
                                tryAutoFailover(errorMsg)
                            } else {
                                isConnecting = false
                                showConnectDebugDialog(errorMsg)
                            }
                        }
                    }
                }
            }
        }
        vpnPrefs.registerOnSharedPreferenceChangeListener(connectionListener)

        // The type is chosen in order: intent extra, then the stored value, then "3".
        selectedType = intent.getStringExtra("extra_type")
            ?: prefs.getString("type", "3")
            ?: "3"
        val passedAccount = intent.getStringExtra("extra_account")
        val passedPassword = intent.getStringExtra("extra_password")
        val passedExpireAt = intent.getStringExtra("extra_expire_at")
        // Credentials are stored only when both account and password are present. An empty expiry
        // leaves the previously stored one unchanged.
        if (!passedAccount.isNullOrEmpty() && !passedPassword.isNullOrEmpty()) {
            prefs.edit().apply {
                putString("current_user", passedAccount)
                putString("current_pass", passedPassword)
                putString("type", selectedType)
                if (!passedExpireAt.isNullOrEmpty()) {
                    putString("current_expire_at", passedExpireAt)
                }
                apply()
            }
        }

        areaSelectionLauncher = registerForActivityResult(
            androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == RESULT_OK) {
                val areaAddress = result.data?.getStringExtra("result_area_address")
                val areaName = result.data?.getStringExtra("result_area_name")
                val areaPort = result.data?.getStringExtra("result_area_port")
                val areaNodeId = result.data?.getIntExtra("result_area_node_id", 0) ?: 0
                val areaIpType = result.data?.getIntExtra("result_area_ip_type", if (selectedType == "1") 2 else 1) ?: 1
                val cityName = result.data?.getStringExtra("result_area_city_name")
                val isNationwideRandom = result.data?.getBooleanExtra("result_area_nationwide_random", false) == true
                if ((areaAddress != null || isNationwideRandom) && areaName != null) {
                    // If no newer node list is available, the previously loaded one is kept.
                    rawNodesJson = Sk5HomeData.lines.latest(prefs.getString("login_token", "") ?: "")
                        ?: rawNodesJson
                    val normalizedCity = cityName?.takeIf { it.isNotBlank() }
                    // Nationwide random applies only with no node id and no city. A random flag
                    // sent with node id 5 or a non-blank city uses that node or city.
                    val useNationwideRandom = isNationwideRandom && areaNodeId <= 0 && normalizedCity == null
                    selectedAreaAddress = areaAddress
                    selectedAreaPort = areaPort
                    selectedAreaName = transformAreaName(areaName)
                    selectedAreaCityName = if (useNationwideRandom) "" else cityName
                    selectedNationwideRandom = useNationwideRandom
                    selectedNodeId = areaNodeId
                    selectedType = if (areaIpType == 2) "1" else "3"
                    rebuildCachedAreasForSelectedType()
                    prefs.edit().putString("type", selectedType).apply()
                    binding.tvSelectedArea.text = if (selectedNationwideRandom) "全国随机" else selectedAreaName
                    binding.tvSelectedArea.setTextColor(getColor(android.R.color.white))
                }
            }
        }

        vpnPreparationLauncher = registerForActivityResult(
            androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == RESULT_OK) {
                // Start the service only if the user is still connecting and has not disconnected
                // while the permission screen was open.
                if (isConnecting && !userDisconnected) startVpnService()
            } else {
                Toast.makeText(this, "VPN权限被拒绝", Toast.LENGTH_SHORT).show()
            }
        }

        purchaseLauncher = registerForActivityResult(
            androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()
        ) { result ->
            val success = result.data?.getBooleanExtra("purchase_success", false) == true
            // A refresh needs both RESULT_OK and the purchase_success flag. Cancelling or a failed
            // purchase changes nothing.
            if (result.resultCode == RESULT_OK && success) {
                scope.launch { refreshLoginAccount() }
            }
        }

        setupUI()
        preloadAreas()
        if (intent.getBooleanExtra("extra_refresh_login_account", false)) {
            scope.launch { refreshLoginAccount() }
        }
    }

    private fun getStepText(step: Int): String {
        // A step outside STEP_TEXTS yields an empty string instead of throwing.
        return STEP_TEXTS.getOrElse(step) { "" }
    }

    private fun returnToAccountList() {
        // Ask for confirmation only when connected. Otherwise there is nothing to disconnect.
        if (isConnected) {
            AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("返回会断开连接，确定吗？")
                .setNegativeButton("取消", null)
                .setPositiveButton("确定") { _, _ -> disconnectAndOpenAccountList() }
                .show()
            return
        }
        openAccountList()
    }

}
