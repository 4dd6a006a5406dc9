package com.mivira.app.utils

import android.content.Context
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File

/**
 * Process-wide short-video cache.
 *
 * Wraps the player's data source in a LeastRecentlyUsed disk cache so each video
 * downloads once and then plays from disk on later visits. Cap = 250 MB;
 * LRU evicts the least recently used entries when the cap is reached.
 */
object VideoCache {

    /**
     * 250 MiB = 262,144,000 bytes.
     */
    private const val CACHE_BYTES: Long = 250L * 1024 * 1024

    @Volatile private var cache: SimpleCache? = null

    /**
     * Media3 allows only one SimpleCache per directory, so a single instance is created under this
     * lock.
     */
    @Synchronized
    fun get(context: Context): SimpleCache {
        if (cache == null) {
            val dir = File(context.cacheDir, "video_cache")
            val evictor = LeastRecentlyUsedCacheEvictor(CACHE_BYTES)
            // applicationContext keeps this process-wide object from holding an Activity.
            cache = SimpleCache(dir, evictor, StandaloneDatabaseProvider(context.applicationContext))
        }
        return cache!!
    }

    /**
     * Data source that checks the disk cache first and writes misses to it.
     * IGNORE_CACHE_ON_ERROR: if the cache breaks (corrupt/full), fall back to
     * plain network instead of failing playback.
     */
    fun buildDataSourceFactory(context: Context): CacheDataSource.Factory {
        // Every factory shares the one cache instance, so all players read and fill the same
        // files.
        val cache = get(context)
        val upstream = DefaultDataSource.Factory(context.applicationContext)
        return CacheDataSource.Factory()
            .setCache(cache)
            .setUpstreamDataSourceFactory(upstream)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }

    @Synchronized
    fun release() {
        try { cache?.release() } catch (_: Exception) {}
        // Cleared so the next get builds a fresh instance instead of reusing a released one.
        cache = null
    }
}
