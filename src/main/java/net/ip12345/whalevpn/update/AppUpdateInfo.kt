/*
 * Plain data for an app update (version, APK URL, sha256, force flag, notes) and a byte-count
 * progress; hasApk is true when the URL isn't blank.
 */
package net.ip12345.whalevpn.update

data class AppUpdateInfo(
    val version: String,
    val apkUrl: String,
    val sha256: String,
    val force: Boolean,
    val notes: String
) {
    val hasApk: Boolean get() = apkUrl.isNotBlank()
}

data class AppUpdateProgress(val receivedBytes: Long, val totalBytes: Long, val percent: Int)
