/*
 * Fetches Terrarium-encoded elevation tiles over HTTP and decodes each one into a float grid
 * through HeatmapTerrain, keeping decoded grids in an in-memory LRU map. load first prunes the
 * cache to the requested keys and serves hits. It then submits the misses to a six-thread pool and
 * blocks until every fetch has finished. Concurrent calls to load and clear share cache and lru,
 * so both are only touched inside synchronized(cache), and every cached key also appears in lru. A
 * tile that fails twice is left out of the result instead of raising an error.
 */
package expo.modules.dailysyncnativemap

import android.graphics.BitmapFactory
import expo.modules.dailysyncnativemap.HeatmapTerrain.TILE_PIXELS
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// 地形数字高程(DEM)瓦片加载器：并发拉取 Terrarium 编码的 DEM 瓦片并解码为
// Float32 高程网格。只有内存 LRU 缓存（上限 CACHE_LIMIT），无磁盘缓存。
// 拉取失败时重试一次，仍失败则返回 null。
internal class TerrainDemLoader {
  private companion object {
    const val MAX_CONCURRENT = 6
    const val TIMEOUT_MS = 15000
    const val RETRY_DELAY_MS = 250L
    const val CACHE_LIMIT = 128
  }

  /**
   * Keys in lru run from least to most recently used, so eviction removes from index 0.
   */
  private val cache = HashMap<String, FloatArray>()
  private val lru = ArrayList<String>()
  /**
   * Because the threads are daemons, idle workers do not keep the process alive.
   */
  private val executor: ExecutorService = Executors.newFixedThreadPool(MAX_CONCURRENT) { runnable ->
    Thread(runnable, "heatmap-dem").apply { isDaemon = true }
  }

  /**
   * 加载/命中给定 DEM 的 key。命中内存缓存直接返回，其余并发拉取后合并。
   * 返回 key → Float32 高程网格；失败的瓦片省略。
   */
  fun load(keys: List<String>): Map<String, FloatArray> {
    if (keys.isEmpty()) return emptyMap()
    trimTo(keys)

    val result = HashMap<String, FloatArray>(keys.size)
    val uncached = ArrayList<String>()
    synchronized(cache) {
      for (key in keys) {
        val grid = cache[key]
        if (grid != null) {
          touch(key)
          result[key] = grid
        } else {
          uncached.add(key)
        }
      }
    }
    if (uncached.isEmpty()) return result

    // Futures are awaited in submission order, so the call returns only after the slowest fetch.
    // fetchTolerantly already absorbs fetch errors, and the catch below covers failures of the
    // future itself.
    val pending = uncached.map { key -> key to executor.submit(Callable { fetchTolerantly(key) }) }
    for ((key, task) in pending) {
      val grid = try {
        task.get()
      } catch (_: Exception) {
        null
      } ?: continue
      synchronized(cache) {
        cache[key] = grid
        touch(key)
      }
      result[key] = grid
    }
    return result
  }

  /** 丢弃缓存的 DEM。 */
  fun clear() {
    synchronized(cache) {
      cache.clear()
      lru.clear()
    }
  }

  private fun fetchTolerantly(key: String): FloatArray? {
    // Makes two attempts with a 250 ms pause between them. The sleep is skipped after the second
    // failure, so null is returned at once.
    for (attempt in 0 until 2) {
      try {
        return fetch(key)
      } catch (_: Exception) {
        if (attempt == 0) Thread.sleep(RETRY_DELAY_MS)
      }
    }
    return null
  }

  private fun fetch(key: String): FloatArray {
    val connection = URL(HeatmapTerrain.url(key)).openConnection() as HttpURLConnection
    connection.connectTimeout = TIMEOUT_MS
    connection.readTimeout = TIMEOUT_MS
    try {
      // A non-200 status, undecodable bytes and a wrong tile size all throw, so the retry loop
      // treats them alike. The finally block disconnects on every path.
      if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IllegalStateException("HTTP ${connection.responseCode}")
      val data = connection.inputStream.readBytes()
      val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
        ?: throw IllegalStateException("DEM tile is not a decodable image")
      if (bitmap.width != TILE_PIXELS || bitmap.height != TILE_PIXELS)
        throw IllegalStateException("DEM tile is ${bitmap.width}x${bitmap.height}, expected 256x256")
      val pixels = IntArray(TILE_PIXELS * TILE_PIXELS)
      bitmap.getPixels(pixels, 0, TILE_PIXELS, 0, 0, TILE_PIXELS, TILE_PIXELS)
      return HeatmapTerrain.decodeTerrarium(pixels)
    } finally {
      connection.disconnect()
    }
  }

  // 只保留本次请求涉及的 key，再按 LRU 顺序裁到上限。
  private fun trimTo(keys: List<String>) {
    // Every cached key outside this request is dropped, so the cache only helps calls with
    // overlapping keys. For example, if 150 requested keys are already cached, the 22 oldest are
    // evicted to get down to 128. The limit is applied only here, so tiles fetched later in the
    // same load can push the cache above CACHE_LIMIT until the next call.
    val keep = keys.toHashSet()
    synchronized(cache) {
      cache.keys.retainAll(keep)
      lru.retainAll(keep)
      while (lru.size > CACHE_LIMIT) cache.remove(lru.removeAt(0))
    }
  }

  private fun touch(key: String) {
    // Removal scans the list, so each touch takes time linear in the cache size.
    lru.remove(key)
    lru.add(key)
  }
}
