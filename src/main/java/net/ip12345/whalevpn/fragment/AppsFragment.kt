/*
 * Builds a settings screen at runtime that lists launchable apps as checkboxes and keeps the set
 * of checked package names in the ROUTE_ALLOWED_APPS preference. Each checkbox reads that set when
 * built and rewrites the whole set on change, so the stored set, not the checkboxes, holds the
 * state.
 */
package net.ip12345.whalevpn.fragment

import android.content.Intent
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceFragmentCompat
import net.ip12345.whalevpn.preference.OscPrefKey
import net.ip12345.whalevpn.preference.accessor.getSetPrefValue
import net.ip12345.whalevpn.preference.accessor.setSetPrefValue

/**
 * 允许走 VPN 的应用：每个可启动的应用一个复选框，勾选的包名由 Sk5VpnService 加入 addAllowedApplication。
 */
class AppsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val prefs = preferenceManager.sharedPreferences!!
        val pm = context.packageManager
        val screen = preferenceManager.createPreferenceScreen(context)
        // Apps with several launcher activities appear once after distinctBy on package name, then
        // are sorted by visible label.
        pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
            .map { it.activityInfo.applicationInfo }
            .distinctBy { it.packageName }
            .sortedBy { it.loadLabel(pm).toString() }
            .forEach { app ->
                screen.addPreference(CheckBoxPreference(context).apply {
                    // Not persistent, so the checkbox stores no boolean of its own; the only
                    // stored value is the set updated in the listener.
                    isPersistent = false
                    title = app.loadLabel(pm)
                    summary = app.packageName
                    isChecked = app.packageName in getSetPrefValue(OscPrefKey.ROUTE_ALLOWED_APPS, prefs)
                    // Reads the set fresh and copies it before editing, because a set returned by
                    // SharedPreferences must not be modified in place; returning true lets the
                    // checkbox show its new state.
                    setOnPreferenceChangeListener { _, checked ->
                        val allowed = getSetPrefValue(OscPrefKey.ROUTE_ALLOWED_APPS, prefs).toMutableSet()
                        if (checked == true) allowed.add(app.packageName) else allowed.remove(app.packageName)
                        setSetPrefValue(allowed, OscPrefKey.ROUTE_ALLOWED_APPS, prefs)
                        true
                    }
                })
            }
        preferenceScreen = screen
    }
}
