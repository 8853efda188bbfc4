/*
 * Shows a short toast, with the activity as its context, saying that the plan info was updated.
 */
package net.ip12345.whalevpn.activity

import android.widget.Toast

import kotlinx.coroutines.CoroutineScope

/**
 * `refreshPurchasedUserInfo` 中提示套餐信息已更新。
 */
internal class PurchasedInfoUpdatedToast(
    private val activity: ConnectionActivity,
) {
    suspend operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: CoroutineScope) {
        // show needs a thread with a Looper, normally the main thread.
        Toast.makeText(activity, "套餐信息已更新", Toast.LENGTH_SHORT).show()
    }
}
