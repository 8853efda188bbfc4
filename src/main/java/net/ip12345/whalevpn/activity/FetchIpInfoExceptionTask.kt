/*
 * Reports an exit lookup that threw: it first shows the unavailable state, then runs the switch
 * that follows a lookup failure.
 */
package net.ip12345.whalevpn.activity

import kotlinx.coroutines.CoroutineScope

/**
 * `fetchIpInfo` 出现异常时显示出口信息不可用，并执行失败后的切换。
 */
internal class FetchIpInfoExceptionTask(
    private val activity: ConnectionActivity,
    private val e: Exception,
) {
    suspend operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: CoroutineScope) {
        // Both calls receive the exception message, which may be null.
        activity.displayExitLookupUnavailable(e.message)
        activity.switchAfterExitLookupFailure(e.message)
    }
}
