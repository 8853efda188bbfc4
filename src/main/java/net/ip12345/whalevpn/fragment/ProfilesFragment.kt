/*
 * Builds a settings screen in code with four text fields for the line's address, port, username
 * and password, each stored as a string under its OscPrefKey name in the default
 * SharedPreferences, where Sk5VpnService reads them back with getStringPrefValue.
 */
package net.ip12345.whalevpn.fragment

import android.os.Bundle
import android.text.InputType
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat
import net.ip12345.whalevpn.preference.OscPrefKey

/**
 * 连接配置：服务连接的 SK5 线路（地址、端口、用户名、密码），保存在默认 SharedPreferences。
 */
class ProfilesFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val screen = preferenceManager.createPreferenceScreen(requireContext())
        listOf(
            OscPrefKey.HOME_HOSTNAME to "服务器地址",
            OscPrefKey.SSL_PORT to "端口",
            OscPrefKey.HOME_USERNAME to "用户名",
            OscPrefKey.HOME_PASSWORD to "密码",
        ).forEach { (prefKey, label) ->
            screen.addPreference(EditTextPreference(requireContext()).apply {
                // The key must equal the enum name, since the accessors look values up by
                // key.name; the port is saved as text and parsed only when connecting.
                key = prefKey.name
                title = label
                dialogTitle = label
                if (prefKey == OscPrefKey.HOME_PASSWORD) {
                    // The password summary shows a fixed mask or an unset notice instead of the
                    // value, and the edit box switches to password input type.
                    setSummaryProvider { pref -> if ((pref as EditTextPreference).text.isNullOrEmpty()) "未设置" else "******" }
                    setOnBindEditTextListener {
                        it.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    }
                } else {
                    summaryProvider = EditTextPreference.SimpleSummaryProvider.getInstance()
                }
            })
        }
        preferenceScreen = screen
    }
}
