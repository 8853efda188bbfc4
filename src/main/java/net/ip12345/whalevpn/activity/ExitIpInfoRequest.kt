/*
 * Requests the exit IP information from the activity and hands back the outcome as a Result
 * instead of throwing.
 */
package net.ip12345.whalevpn.activity

import kotlinx.coroutines.CoroutineScope

/**
 * `fetchIpInfo` 中请求出口 IP 信息，异常包装为失败的 Result。
 */
internal class ExitIpInfoRequest(
    private val activity: ConnectionActivity,
) {
    suspend operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: CoroutineScope): Result<String> {
        // Any Throwable from the request, cancellation included, becomes a failed Result.
        return runCatching {
            activity.requestExitIpInfoResponse()
        }
    }
}
