package dev.poca.android

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Caches one ICE config; the mutex makes concurrent callers share a single fetch instead of each
 * fetching.
 */
internal class IceServerProvider(
    private val fetch: suspend () -> IceConfig,
    private val nowEpochSeconds: () -> Long = { System.currentTimeMillis() / 1000 },
    private val refreshSkewSeconds: Long = 60,
) {
    @Volatile private var cached: IceConfig? = null
    private val mutex = Mutex()

    suspend fun get(): IceConfig {
        // Fast path — no lock while the cache is fresh.
        cached?.let { if (isFresh(it)) return it }
        return mutex.withLock {
            // Double-check under the lock (another caller may have refreshed).
            cached?.let { if (isFresh(it)) return it }
            // A fetched config already past expiry throws, and the previous cache entry stays as
            // it was.
            fetch().also { candidate ->
                require(isUsable(candidate)) { "ICE configuration is expired" }
                cached = candidate
            }
        }
    }

    /** Drops the cached config so the next get() refetches. */
    fun clear() {
        cached = null
    }

    // Refreshes early: with a 60 s skew, a config expiring at 1000 counts as stale from 940.
    // Fallback configs never go stale.
    private fun isFresh(config: IceConfig): Boolean =
        config.fallback || (config.expiresAtEpochSeconds - refreshSkewSeconds) > nowEpochSeconds()

    private fun isUsable(config: IceConfig): Boolean =
        config.fallback || config.expiresAtEpochSeconds > nowEpochSeconds()
}
