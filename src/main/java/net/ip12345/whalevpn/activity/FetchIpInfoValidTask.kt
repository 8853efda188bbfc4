/*
 * Hands a response that the caller has judged valid to the activity's parser to display the exit
 * IP information.
 */
package net.ip12345.whalevpn.activity

import kotlinx.coroutines.CoroutineScope

/**
 * `fetchIpInfo` 中用有效的响应展示出口 IP 信息。
 */
internal class FetchIpInfoValidTask(
    private val activity: ConnectionActivity,
    private val validResponse: String,
) {
    suspend operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: CoroutineScope) {
        activity.parseAndDisplayIpInfo(validResponse)
    }
}
