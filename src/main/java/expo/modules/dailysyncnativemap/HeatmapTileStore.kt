/*
 * Tracks the tiles a viewport plan wants, which are cached and which have already been handed out
 * for fetching. update installs a plan and prunes state for keys it drops. nextRequest then scans
 * the plan's tiles once, returning each tile not cached, attempted or in flight. insert and
 * replaceCache accept only wanted keys and keep totalBytes equal to the summed cached sizes.
 */
package expo.modules.dailysyncnativemap

internal class HeatmapTileStore {
  private var requestCursor = 0
  var totalBytes = 0
    private set

  var tiles: List<HeatmapTile> = emptyList()
    private set
  var keys: Set<String> = emptySet()
    private set
  val cache = HashMap<String, ByteArray>()
  private val attempted = HashSet<String>()

  /**
   * update, insert and replaceCache keep cache keys within keys, so equal sizes mean every wanted
   * tile is cached.
   */
  val isComplete: Boolean
    get() = cache.size == keys.size

  fun update(plan: HeatmapViewportPlan): Boolean {
    val changed = keys != plan.keys
    tiles = plan.tiles
    // The cursor resets even when the keys are unchanged, so a reordered tile list is scanned
    // again from the start.
    requestCursor = 0

    if (changed) {
      keys = plan.keys
      attempted.retainAll(keys)
      cache.keys.retainAll(keys)
      totalBytes = cache.values.sumOf { it.size }
    }

    return changed
  }

  fun nextRequest(inFlight: Set<String>): HeatmapTile? {
    while (requestCursor < tiles.size) {
      val tile = tiles[requestCursor]
      requestCursor += 1
      // attempted hands out each key once, until discardCachedData clears it or a later key set
      // drops it.
      if (tile.key in cache || tile.key in attempted || tile.key in inFlight) continue
      attempted += tile.key
      return tile
    }
    return null
  }

  fun insert(data: ByteArray, key: String): Boolean {
    if (key !in keys) return false

    // Adds only the size difference, so replacing a 100-byte entry with 120 bytes adds 20.
    totalBytes += data.size - (cache[key]?.size ?: 0)
    cache[key] = data
    return true
  }

  fun replaceCache(loaded: Map<String, ByteArray>) {
    cache.clear()
    loaded.forEach { (key, bytes) ->
      if (key in keys) {
        cache[key] = bytes
      }
    }

    totalBytes = cache.values.sumOf { it.size }
  }

  fun discardCachedData() {
    cache.clear()
    attempted.clear()
    totalBytes = 0
    requestCursor = 0
  }

  fun clear() {
    tiles = emptyList()
    keys = emptySet()
    cache.clear()
    attempted.clear()
    totalBytes = 0
    requestCursor = 0
  }
}
