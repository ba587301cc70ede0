/*
 * Spreads TianDiTu tile requests across several tk keys by mapping subdomains t0 to t7 onto key
 * positions, and steers around keys marked as failing for a cooldown window. keyFor and the health
 * methods share one lock over the expiry map; the key list is set at construction. Companion
 * helpers parse the subdomain index and edit the tk query parameter as raw strings.
 */
package expo.modules.dailysyncnativemap

import java.util.LinkedHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

// 天地图瓦片 key（tk）池：按瓦片子域名 (t0~t7) 取模分散到各 key，
// 失败的 key 进入冷却期，期间优先选取池内其它健康 key。
internal class TianDiTuKeyPool(
  val keys: List<String>,
  private val cooldownMillis: Long = DEFAULT_COOLDOWN_MILLIS
) {
  init {
    require(keys.all { it.isNotEmpty() }) { "key 池不允许包含空值" }
  }

  /**
   * Maps a key to the time in milliseconds from which it counts as healthy again. Entries are
   * removed only by resetHealth.
   */
  private val unhealthyUntil = LinkedHashMap<String, Long>()
  private val lock = ReentrantLock()

  val isEmpty: Boolean get() = keys.isEmpty()

  /**
   * 取指定子域名对应的 key。优先 key[subdomainIndex % size]；若该 key 处于冷却期，
   * 按 roundrobin 顺延选取首个健康 key；全部冷却时兜底返回原 key。
   */
  fun keyFor(subdomainIndex: Int, now: Long = System.currentTimeMillis()): String? {
    if (keys.isEmpty()) return null
    lock.withLock {
      // The double modulo keeps the start in range for negative indexes: with 3 keys, index 5
      // starts at 2, and index -1 also gives 2.
      val start = ((subdomainIndex % keys.size) + keys.size) % keys.size
      val preferred = keys[start]
      if (isHealthyLocked(preferred, now)) return preferred
      // Walks the remaining keys cyclically from start. Because preferred is returned when every
      // key is cooling down, a non-empty pool always yields a key.
      for (offset in 1 until keys.size) {
        val candidate = keys[(start + offset) % keys.size]
        if (isHealthyLocked(candidate, now)) return candidate
      }
      return preferred
    }
  }

  /** 将 key 标记为失败，冷却 cooldownMillis 内不再优先使用。 */
  fun markUnhealthy(key: String, now: Long = System.currentTimeMillis()) {
    lock.withLock {
      // Marking a key again restarts its window. With now at 1000 and the default cooldown, the
      // key is healthy again from 61000 onward, because the check uses >=.
      unhealthyUntil[key] = now + cooldownMillis
    }
  }

  fun isHealthy(key: String, now: Long = System.currentTimeMillis()): Boolean =
    lock.withLock { isHealthyLocked(key, now) }

  /** 清空健康状态。 */
  fun resetHealth() {
    lock.withLock {
      unhealthyUntil.clear()
    }
  }

  private fun isHealthyLocked(key: String, now: Long): Boolean {
    val bannedUntil = unhealthyUntil[key] ?: return true
    return now >= bannedUntil
  }

  companion object {
    const val DEFAULT_COOLDOWN_MILLIS = 60_000L

    /** 从天地图瓦片子域名（如 t3）解析出索引 0~7；非法则返回 null。 */
    fun subdomainIndex(host: String): Int? {
      // "t3" gives 3, while "t", "t8", "tx" and "a3" all give null.
      if (host.length < 2 || !host.startsWith("t")) return null
      val index = host.substring(1).toIntOrNull() ?: return null
      return if (index in 0..7) index else null
    }

    /** 提取瓦片 URL 查询参数中的 key（tk=xxx，按原始字符串，不做编解码）。 */
    fun extractKey(url: String): String? = queryParam(url, "tk")

    /** 把瓦片 URL 查询参数里的 key 替换为新值；URL 中没有 key 则返回 null。 */
    fun replaceKey(url: String, key: String): String? {
      if (!url.contains("tk=")) return null
      // 直接按字符串替换，不做 decode/encode。
      return url.replace(Regex("[?&]tk=[^&]*")) { match ->
        "${match.value.first()}tk=$key"
      }
    }

    private fun queryParam(url: String, name: String): String? {
      // A URL without ? has an empty query and yields null; "tk=" with an empty value also yields
      // null.
      val query = url.substringAfter('?', "")
      if (query.isEmpty()) return null
      return query.split('&')
        .firstOrNull { it.startsWith("$name=") }
        ?.substringAfter('=')
        ?.takeIf { it.isNotEmpty() }
    }
  }
}
