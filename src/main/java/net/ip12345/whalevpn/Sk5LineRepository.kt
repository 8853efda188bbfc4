/*
 * Caches one token's node JSON for 30 seconds and merges concurrent loads. Under the lock, load
 * returns a fresh snapshot, or else joins or starts one lazy fetch whose result is stamped with
 * the clock. latest only reads the cache. The default clock counts nanoseconds.
 */
package net.ip12345.whalevpn

import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

class Sk5LineRepository(
    private val scope: CoroutineScope,
    private val fetch: suspend (String) -> JsonObject,
    private val clock: () -> Long = System::nanoTime,
) {
    private class Entry(val token: String) {
        var snapshot: JsonObject? = null
        var loadedAt = 0L
        var pending: Deferred<JsonObject>? = null
    }

    private val lock = Any()
    private var entry: Entry? = null

    fun latest(token: String): JsonObject? = synchronized(lock) {
        entry?.takeIf { it.token == token }?.snapshot
    }

    suspend fun load(token: String): JsonObject {
        if (token.isBlank()) throw IllegalArgumentException("登录已失效，请重新登录")
        val pending = synchronized(lock) {
            // A different token replaces the entry and drops the old snapshot.
            val current = entry?.takeIf { it.token == token } ?: Entry(token).also { entry = it }
            // 快照在 30 秒内有效
            current.snapshot?.takeIf { clock() - current.loadedAt < 30_000_000_000L }?.let { return it }
            // LAZY start stores the Deferred in pending before the fetch runs; await then starts
            // it. The finally block clears pending on both success and failure, so the next load
            // retries.
            current.pending ?: scope.async(start = CoroutineStart.LAZY) {
                try { fetch(token).also { synchronized(lock) { current.snapshot = it; current.loadedAt = clock() } } }
                finally { synchronized(lock) { current.pending = null } }
            }.also { current.pending = it }
        }
        // The await happens outside the lock, and every joined caller gets the same result or
        // exception.
        return pending.await()
    }
}
