/*
 * Wraps default SharedPreferences reads and writes keyed by OscPrefKey names, with fallbacks of
 * false, empty string, empty set or the per-key integers in defaultInts. Writes use apply, so they
 * reach disk asynchronously but are visible to readers of the same SharedPreferences object at
 * once.
 */
package net.ip12345.whalevpn.preference.accessor

import android.content.SharedPreferences
import net.ip12345.whalevpn.preference.OscPrefKey

// 连接页在没有存储值时使用的默认值：重连 3 次，间隔 10 秒
private val defaultInts = mapOf(
    OscPrefKey.RECONNECTION_COUNT to 3,
    OscPrefKey.RECONNECTION_INTERVAL to 10,
    OscPrefKey.RECONNECTION_LIFE to 3,
)

fun getBooleanPrefValue(key: OscPrefKey, prefs: SharedPreferences): Boolean = prefs.getBoolean(key.name, false)

fun setBooleanPrefValue(value: Boolean, key: OscPrefKey, prefs: SharedPreferences) {
    prefs.edit().putBoolean(key.name, value).apply()
}

/**
 * Keys absent from defaultInts fall back to 0; for example an unset RECONNECTION_INTERVAL reads as
 * 10, while an unset CONNECTION_STEP reads as 0.
 */
fun getIntPrefValue(key: OscPrefKey, prefs: SharedPreferences): Int = prefs.getInt(key.name, defaultInts[key] ?: 0)

fun setIntPrefValue(value: Int, key: OscPrefKey, prefs: SharedPreferences) {
    prefs.edit().putInt(key.name, value).apply()
}

fun getStringPrefValue(key: OscPrefKey, prefs: SharedPreferences): String = prefs.getString(key.name, "") ?: ""

fun setStringPrefValue(value: String, key: OscPrefKey, prefs: SharedPreferences) {
    prefs.edit().putString(key.name, value).apply()
}

/**
 * An unset key yields an empty set instead of null.
 */
fun getSetPrefValue(key: OscPrefKey, prefs: SharedPreferences): Set<String> = prefs.getStringSet(key.name, null) ?: emptySet()

fun setSetPrefValue(value: Set<String>, key: OscPrefKey, prefs: SharedPreferences) {
    prefs.edit().putStringSet(key.name, value).apply()
}

/**
 * 剩余重连次数恢复为设置的重连次数。
 */
fun resetReconnectionLife(prefs: SharedPreferences) {
    // Copies the configured count into the remaining-retry counter, so a count of 3 makes
    // RECONNECTION_LIFE 3 again.
    setIntPrefValue(getIntPrefValue(OscPrefKey.RECONNECTION_COUNT, prefs), OscPrefKey.RECONNECTION_LIFE, prefs)
}
