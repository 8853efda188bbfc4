/*
 * Handles an exit lookup that came back as a failed Result by showing the unavailable state and
 * then running the failure switch.
 */
package net.ip12345.whalevpn.activity

import kotlinx.coroutines.CoroutineScope

/**
 * `fetchIpInfo` 查询失败时显示出口信息不可用，并执行失败后的切换。
 */
internal class FetchIpInfoFailureTask(
    private val activity: ConnectionActivity,
    private val result: Result<String>,
) {
    suspend operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: CoroutineScope) {
        // exceptionOrNull is null for a successful Result, so both calls would then get a null
        // message.
        activity.displayExitLookupUnavailable(result.exceptionOrNull()?.message)
        activity.switchAfterExitLookupFailure(result.exceptionOrNull()?.message)
    }
}
