/*
 * Checks a remote endpoint for a newer app release and downloads its APK, reporting progress and
 * optionally checking a SHA-256 digest. check fetches text from the configured URL, parses it as
 * JSON or as plain text holding a dotted version, and returns the info only when that version
 * compares greater than the local one. downloadApk streams the APK into a temporary file under the
 * cache directory, verifies it, then renames it to its final name. Each request uses its own
 * HttpURLConnection and disconnects it in a finally block.
 */
package net.ip12345.whalevpn.update

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import net.ip12345.whalevpn.AppConfig
import org.json.JSONException
import org.json.JSONObject

object AppUpdateService {
    @Throws(IOException::class, JSONException::class)
    fun check(): AppUpdateInfo? {
        // httpGetText returns an empty string for statuses outside 200..399, and parseUpdateInfo
        // turns that into null, so a failed check reads as no update.
        val update = parseUpdateInfo(httpGetText(AppConfig.UPDATE_CHECK_URL)) ?: return null
        if (!isNewerVersion(update.version, AppConfig.APP_VERSION)) return null
        return update
    }

    fun downloadApk(
        cacheDir: File,
        update: AppUpdateInfo,
        onProgress: (AppUpdateProgress) -> Unit
    ): File {
        require(update.apkUrl.isNotBlank()) { "APK download URL is empty." }

        val updateDir = File(cacheDir, "app_update").apply { mkdirs() }
        // Unsafe characters in the version become underscores, so version "1.2/3" gives
        // "update-1.2_3.apk". Leftovers from an earlier attempt are deleted so each download
        // starts from an empty file.
        val tmpFile = File(updateDir, "update-${safeFilePart(update.version)}.apk.download")
        val apkFile = File(updateDir, "update-${safeFilePart(update.version)}.apk")
        if (tmpFile.exists()) tmpFile.delete()
        if (apkFile.exists()) apkFile.delete()

        val connection = (URL(update.apkUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10000
            readTimeout = 30000
            requestMethod = "GET"
        }

        try {
            connection.connect()
            if (connection.responseCode !in 200..299) {
                throw IllegalStateException("APK download failed: HTTP ${connection.responseCode}")
            }

            // A length of zero or below is stored as -1, so percent reports 0 until the final
            // callback.
            val total = connection.contentLengthLong.takeIf { it > 0L } ?: -1L
            var done = 0L
            connection.inputStream.use { input ->
                FileOutputStream(tmpFile).use { output ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        done += read
                        // Progress is reported after every buffer read, on the caller's thread.
                        onProgress(AppUpdateProgress(done, total, percent(done, total)))
                    }
                }
            }

            // Verification runs before the rename, so a digest mismatch throws and the final APK
            // name is never created.
            verifySha256(tmpFile, update.sha256)
            tmpFile.renameTo(apkFile)
            // The final report always says 100 and lifts total to at least done, which covers an
            // unknown content length.
            onProgress(AppUpdateProgress(done, maxOf(total, done), 100))
            return apkFile
        } finally {
            connection.disconnect()
        }
    }

    @Throws(IOException::class)
    private fun httpGetText(url: String): String {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 5000
            readTimeout = 5000
            requestMethod = "GET"
        }

        try {
            connection.connect()
            if (connection.responseCode !in 200..399) return ""
            return connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    @Throws(JSONException::class)
    private fun parseUpdateInfo(content: String): AppUpdateInfo? {
        val normalized = content.trim()
        if (normalized.isEmpty()) return null

        if (normalized.startsWith("{")) {
            val json = JSONObject(normalized)
            // The version comes from "version", falling back to "versionName".
            val version = json.optString("version").ifBlank { json.optString("versionName").ifBlank { json.optString("") } }
            if (version.isBlank()) return null
            return AppUpdateInfo(
                version = version,
                apkUrl = json.optString("apkUrl").ifBlank { json.optString("downloadUrl") },
                sha256 = json.optString("sha256"),
                force = json.optBoolean("force", json.optBoolean("forceUpdate", true)),
                notes = json.optString("notes").ifBlank { json.optString("changelog") }
            )
        }

        // Plain-text response: the version is the first capture group of the pattern.
        val version = Regex("""(\d+(?:\.\d+)+)""").find(normalized)?.groupValues?.get(1).orEmpty()
        if (version.isBlank()) return null
        // Plain text carries no URL or checksum, so downloadApk's require rejects this info.
        return AppUpdateInfo(version, "", "", true, "")
    }

    /**
     * Segments are compared numerically when both parse as Long, otherwise as case-insensitive
     * strings. A missing segment is an empty string, so "1.10" beats "1.9" (10 > 9) and "1.2.1"
     * beats "1.2" ("1" > "").
     */
    private fun isNewerVersion(remote: String, local: String): Boolean {
        val remoteParts = remote.split('.')
        val localParts = local.split('.')
        val maxSize = maxOf(remoteParts.size, localParts.size)
        for (index in 0 until maxSize) {
            val remotePart = remoteParts.getOrNull(index).orEmpty()
            val localPart = localParts.getOrNull(index).orEmpty()
            val remoteNumber = remotePart.toLongOrNull()
            val localNumber = localPart.toLongOrNull()
            val comparison = when {
                remoteNumber != null && localNumber != null -> remoteNumber.compareTo(localNumber)
                else -> remotePart.compareTo(localPart, ignoreCase = true)
            }
            if (comparison != 0) return comparison > 0
        }
        // Equal versions are not newer.
        return false
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun verifySha256(file: File, expected: String) {
        // A blank expected digest skips verification entirely.
        if (expected.isBlank()) return
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // The digest is rendered as lowercase hex. The comparison ignores case and surrounding
        // whitespace in the expected value.
        val actual = digest.digest().joinToString(separator = "") { "%02x".format(it) }
        if (!actual.equals(expected.trim(), ignoreCase = true)) {
            throw IllegalStateException("APK SHA256 check failed.")
        }
    }

    private fun percent(received: Long, total: Long): Int {
        if (total <= 0L) return 0
        // For example, 512 of 2048 bytes gives 25. The coercion caps the result at 100 when more
        // bytes arrive than were declared.
        return ((received * 100L) / total).coerceIn(0L, 100L).toInt()
    }

    /**
     * Every character other than letters, digits, dot, underscore and hyphen becomes an
     * underscore.
     */
    private fun safeFilePart(value: String): String = value.replace(Regex("[^A-Za-z0-9._-]"), "_")
}
