/*
 * Wraps one suspend call that asks the activity for the SK5 credential of the node id fixed at
 * construction.
 */
package net.ip12345.whalevpn.activity

import kotlinx.coroutines.CoroutineScope

/**
 * `connectVPN` 中获取节点 SK5 凭证的挂起任务。
 */
internal class ConnectVpnCredentialTask(
    private val activity: ConnectionActivity,
    private val nodeId: Int,
) {
    /**
     * The scope is unused, and any exception from the request reaches the caller.
     */
    suspend operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: CoroutineScope): ConnectionActivity.Sk5Credential {
        return activity.requestSk5Credential(nodeId)
    }
}
