/*
 * Shows a splash screen with a fading logo and asks AppUpdateService for update info off the main
 * thread. After a two-second delay it either opens LoginActivity or leads the user through an
 * update. The update path chains dialogs: a prompt, a download dialog fed by progress callbacks,
 * an error dialog with retry, an install-permission request on Android 8+, and finally the system
 * package installer. pendingInstallFile, pendingForceUpdate and waitingForInstallPermission carry
 * the install step across the trip to system settings so that onResume can pick it up. Dialog
 * cancel listeners and the download cancel button close the whole task through
 * closeForRequiredUpdate.
 */
package net.ip12345.whalevpn.activity

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.concurrent.CancellationException
import net.ip12345.whalevpn.AppConfig
import net.ip12345.whalevpn.R
import net.ip12345.whalevpn.databinding.ActivitySplashBinding
import net.ip12345.whalevpn.databinding.DialogErrorBinding
import net.ip12345.whalevpn.databinding.DialogUpdateDownloadBinding
import net.ip12345.whalevpn.update.AppUpdateInfo
import net.ip12345.whalevpn.update.AppUpdateProgress
import net.ip12345.whalevpn.update.AppUpdateService

/**
 * 启动页 Activity
 * 显示应用 Logo，检查版本更新，有更新时提示更新，否则跳转到登录页
 */
class SplashActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySplashBinding
    /**
     * Downloaded APK not yet handed to the installer, kept so onResume can retry after the user
     * returns from the permission screen.
     */
    private var pendingInstallFile: File? = null
    /**
     * Set only when the permission dialog is shown; onResume clears it on the next resume, so
     * ordinary resumes do not restart the install.
     */
    private var waitingForInstallPermission = false
    /**
     * Stored with pendingInstallFile and passed back into installApkOrRequestPermission when
     * onResume resumes the install.
     */
    private var pendingForceUpdate: Boolean = true

    /** 协程作用域，用于异步操作，Activity 销毁时自动取消 */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Main-looper handler for the delayed navigation; onDestroy removes its callbacks so a pending
     * post cannot open a dialog or LoginActivity after the activity is gone.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Logo 渐显动画
        val fadeIn = AlphaAnimation(0f, 1f).apply {
            duration = 1000
            // The logo starts fading in 200 ms after the animation starts and is fully visible at
            // 1200 ms.
            startOffset = 200
        }
        binding.logoImage.startAnimation(fadeIn)

        // 检查版本更新，无更新时进入登录页
        checkVersionAndProceed()
    }

    /**
     * 异步检查版本更新：
     * 1. 后台线程获取远程版本信息
     * 2. 等待 2 秒
     * 3. 在主线程显示更新界面或进入登录页
     */
    private fun checkVersionAndProceed() {
        scope.launch {
            // 后台线程获取版本信息
            val updateInfo = withContext(Dispatchers.IO) {
                // Any failure during the check becomes null, which means "no update", so a network
                // error leads to login instead of blocking the user.
                try { AppUpdateService.check() } catch (_: Exception) { null }
            }

            // 等待 2 秒后显示更新
            handler.postDelayed({
                if (updateInfo != null) {
                    showUpdateDialog(updateInfo)
                } else {
                    proceedToLogin()
                }
            }, 2000)
        }
    }

    /**
     * 显示版本更新提示弹窗
     * 有安装包时按钮为 [立即更新]，无安装包时按钮为 [打开官网]
     */
    private fun showUpdateDialog(info: AppUpdateInfo) {
        val dialogBinding = DialogErrorBinding.inflate(LayoutInflater.from(this))
        val dialog = AlertDialog.Builder(this)
            .setView(dialogBinding.root)
            .setCancelable(false)
            .create()
        dialog.setCanceledOnTouchOutside(false)
        // setCancelable(false) blocks back-press cancels; if the dialog is cancelled anyway, the
        // task is closed instead of reaching login.
        dialog.setOnCancelListener { closeForRequiredUpdate() }

        dialogBinding.dialogTitle.text = "版本更新"
        dialogBinding.dialogMessage.text = buildUpdateMessage(info)
        dialogBinding.dialogButton.text = if (info.hasApk) "立即更新" else "打开官网"
        dialogBinding.dialogButton.setBackgroundResource(R.drawable.bg_login_button)
        dialogBinding.dialogButton.setOnClickListener {
            dialog.dismiss()
            if (info.hasApk) {
                showDownloadDialog(info)
            } else {
                openWebsiteAndFinish()
            }
        }
        dialog.show()
    }

    /**
     * 显示下载进度弹窗
     * 1. 在后台线程下载 APK 文件到缓存目录
     * 2. 通过 dialogBinding.downloadProgress 展示下载进度
     * 3. 下载完成后启动安装流程
     */
    private fun showDownloadDialog(info: AppUpdateInfo) {
        val dialogBinding = DialogUpdateDownloadBinding.inflate(LayoutInflater.from(this))
        val dialog = AlertDialog.Builder(this)
            .setView(dialogBinding.root)
            .setCancelable(false)
            .create()
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnCancelListener { closeForRequiredUpdate() }

        // Captured by both the cancel click listener on the main thread and the progress lambda
        // running inside the IO context.
        var canceled = false
        // The cancel button is hidden, so the dialog shows no way to leave while downloading.
        dialogBinding.cancelButton.visibility = View.GONE
        dialogBinding.cancelButton.setOnClickListener {
            canceled = true
            dialog.dismiss()
            closeForRequiredUpdate()
        }
        dialog.show()

        // 后台下载 APK，通过 lambda 回调更新进度
        scope.launch {
            try {
                val installFile = withContext(Dispatchers.IO) {
                    AppUpdateService.downloadApk(cacheDir, info) { progress ->
                        if (canceled) throw CancellationException("Update download canceled.")
                        // Progress arrives inside the IO context; launching on the Main-dispatched
                        // scope moves the view updates onto the main thread.
                        scope.launch {
                            updateDownloadProgress(dialogBinding, progress)
                        }
                    }
                }
                // Covers a cancel that happens after the last progress callback but before the
                // download returns.
                if (canceled) return@launch
                dialogBinding.dialogStatus.text = "下载完成，正在打开安装程序..."
                dialogBinding.downloadProgress.isIndeterminate = false
                dialogBinding.downloadProgress.progress = 100
                dialogBinding.progressText.text = "100%"
                dialog.dismiss()
                installApkOrRequestPermission(installFile, forceUpdate = true)
            } catch (_: CancellationException) {
                dialog.dismiss()
            } catch (e: Exception) {
                dialog.dismiss()
                showDownloadError(info, e)
            }
        }
    }

    /** 更新下载进度条和文字 */
    private fun updateDownloadProgress(dialogBinding: DialogUpdateDownloadBinding, progress: AppUpdateProgress) {
        val percent = progress.percent
        // An unknown total (0 or less) switches the bar to indeterminate and shows only received
        // bytes, e.g. "3.2 MB" instead of "40%  3.2 MB / 8.0 MB".
        dialogBinding.downloadProgress.isIndeterminate = progress.totalBytes <= 0L
        dialogBinding.downloadProgress.progress = percent
        dialogBinding.progressText.text = if (progress.totalBytes > 0L) {
            "$percent%  ${formatBytes(progress.receivedBytes)} / ${formatBytes(progress.totalBytes)}"
        } else {
            formatBytes(progress.receivedBytes)
        }
        dialogBinding.dialogStatus.text = "正在下载更新包..."
    }

    /** 下载更新包失败的提示 */
    private fun showDownloadError(info: AppUpdateInfo, error: Exception) {
        val dialogBinding = DialogErrorBinding.inflate(LayoutInflater.from(this))
        val dialog = AlertDialog.Builder(this)
            .setView(dialogBinding.root)
            .setCancelable(false)
            .create()
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnCancelListener { closeForRequiredUpdate() }

        dialogBinding.dialogTitle.text = "更新失败"
        // A null exception message adds an empty string after the blank line.
        dialogBinding.dialogMessage.text = "下载安装包失败，请检查网络后重试。\n\n${error.message ?: ""}"
        dialogBinding.dialogButton.text = "重试"
        dialogBinding.dialogButton.setBackgroundResource(R.drawable.bg_login_button)
        dialogBinding.dialogButton.setOnClickListener {
            dialog.dismiss()
            // Retry builds a new download dialog with a new canceled flag and starts the download
            // from the beginning.
            showDownloadDialog(info)
        }
        dialog.show()
    }

    /** 检查安装权限并启动安装流程 */
    private fun installApkOrRequestPermission(file: File, forceUpdate: Boolean) {
        pendingInstallFile = file
        pendingForceUpdate = forceUpdate
        // From API 26 the user must allow this app to install packages; on lower versions the
        // installer opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
            waitingForInstallPermission = true
            // 需要手动授权安装权限
            val authorizeDialog = AlertDialog.Builder(this)
                .setTitle("允许安装更新")
                .setMessage("需要允许 ${AppConfig.APP_NAME} 安装更新包，授权后会继续打开安装程序。")
                .setPositiveButton("去设置") { _, _ ->
                    startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
                }
                .setCancelable(false).create()
            authorizeDialog.setCanceledOnTouchOutside(false)
            authorizeDialog.setOnCancelListener { closeForRequiredUpdate() }
            authorizeDialog.setOnShowListener {
                authorizeDialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(Color.parseColor("#38BDF8"))
            }
            authorizeDialog.show()
            // Stops here without installing; onResume continues the flow.
            return
        }
        openApkInstaller(file)
    }

    /** 调用系统安装器安装 APK */
    private fun openApkInstaller(file: File) {
        // The authority must match a FileProvider registered under the package name plus
        // ".fileprovider", or getUriForFile throws.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        // Lets the installer read the content URI even though the file lives in this app's cache
        // directory.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            startActivity(intent)
            // 安装器已启动，当前页面可关闭
            finish()
        } catch (_: ActivityNotFoundException) {
            // When no installer is found, the activity stays open with only this toast and no
            // dialog.
            Toast.makeText(this, "没有找到可用的安装程序", Toast.LENGTH_SHORT).show()
        }
    }

    /** 构建版本更新弹窗的文案 */
    private fun buildUpdateMessage(info: AppUpdateInfo): String {
        val notes = info.notes.trim()
        return buildString {
            append("发现新版本 v", info.version, "，当前版本 v", AppConfig.APP_VERSION, "。")
            if (notes.isNotEmpty()) {
                append("\n\n", notes)
            }
            if (!info.hasApk) {
                // Without an APK the renewal site is shown, matching the "打开官网" button.
                append("\n\n", "官网：", AppConfig.RENEWAL_URL)
            }
        }
    }

    private fun openWebsiteAndFinish() {
        val url = if (AppConfig.RENEWAL_URL.startsWith("http", ignoreCase = true)) {
            AppConfig.RENEWAL_URL
        } else {
            "https://${AppConfig.RENEWAL_URL}"
        }
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Throwable) {
        }
        // Finishes whether or not a browser could be started, because the catch above swallows
        // every launch failure.
        finish()
    }

    private fun formatBytes(bytes: Long): String {
        val kb = bytes / 1024.0
        val mb = kb / 1024.0
        // 1536 bytes gives 1.5 KB and rounds to "2 KB"; 5,242,880 bytes gives "5.0 MB". The
        // default locale sets the decimal separator.
        return if (mb >= 1.0) String.format("%.1f MB", mb) else String.format("%.0f KB", kb)
    }

    /** 跳转到登录页面 */
    private fun proceedToLogin() {
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    private fun closeForRequiredUpdate() {
        // Finishes this activity and the activities below it in the same task, so the app cannot
        // be used without updating.
        finishAffinity()
    }

    override fun onResume() {
        super.onResume()
        // Continue only after the permission detour set up by installApkOrRequestPermission.
        if (!waitingForInstallPermission) return
        waitingForInstallPermission = false
        // Checks the permission again, so if it is still denied the authorize dialog reappears.
        pendingInstallFile?.let { installApkOrRequestPermission(it, pendingForceUpdate) }
    }

    /** Activity 销毁时取消协程 */
    override fun onDestroy() {
        super.onDestroy()
        // Cancels an in-flight update check or download; the download coroutine dismisses its
        // dialog through the CancellationException catch.
        scope.cancel()
        handler.removeCallbacksAndMessages(null)
    }
}
