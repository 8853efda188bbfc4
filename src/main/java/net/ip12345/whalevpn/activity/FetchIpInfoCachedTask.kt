/*
 * Passes a cached response string to the activity's parser, which displays the exit IP
 * information.
 */
package net.ip12345.whalevpn.activity

import kotlinx.coroutines.CoroutineScope

/**
 * `fetchIpInfo` 中用缓存的响应展示出口 IP 信息。
 */
internal class FetchIpInfoCachedTask(
    private val activity: ConnectionActivity,
    private val cachedResponse: String,
) {
    /**
     * This is the same call FetchIpInfoValidTask makes; only the source of the string differs.
     */
    suspend operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: CoroutineScope) {
        activity.parseAndDisplayIpInfo(cachedResponse)
    }
}
