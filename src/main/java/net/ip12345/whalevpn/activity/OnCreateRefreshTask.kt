/*
 * Refreshes the purchased plan info, then resets the connection UI unless a connection is up or in
 * progress.
 */
package net.ip12345.whalevpn.activity

import kotlinx.coroutines.CoroutineScope

/**
 * `onCreate` 中刷新已购套餐信息，未连接时重置连接界面。
 */
internal class OnCreateRefreshTask(
    private val activity: ConnectionActivity,
) {
    suspend operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: CoroutineScope) {
        // The check below runs after this call returns, so it reads the connection flags as they
        // stand then.
        activity.refreshPurchasedUserInfo(true)

        if (!activity.isConnected && !activity.isConnecting) {
            activity.resetConnectionUI()
        }
    }
}
