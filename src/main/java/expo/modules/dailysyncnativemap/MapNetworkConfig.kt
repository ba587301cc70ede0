/*
 * Holds the process-wide auth token, authenticated host and TianDiTu key pool that the HTTP
 * interceptor reads on every request. Setters normalise their input and then swap values under one
 * shared lock. Getters return the current reference under the same lock.
 */
package expo.modules.dailysyncnativemap

import java.net.URI
import java.util.Locale
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

// 地图请求鉴权与天地图 key 池配置。进程级单例，读写均在锁内进行；
// 天地图 key 池支持运行时更新。
internal object MapNetworkConfig {
  private val lock = ReentrantLock()
  private var authToken: String? = null
  private var authenticatedHosts: Set<String> = emptySet()
  private var keyPool: TianDiTuKeyPool = TianDiTuKeyPool(emptyList())

  fun setAuthToken(token: String?) {
    val normalized = token?.trim()
    lock.withLock {
      // Surrounding whitespace is trimmed and an empty result is stored as null: " abc " becomes
      // "abc", and "  " clears the token.
      authToken = if (normalized.isNullOrEmpty()) null else normalized
    }
  }

  /** 更新天地图 key 池；配置未变化时不重建，避免丢失 key 健康状态。 */
  fun setTianDiTuKeys(keys: List<String>) {
    val normalized = keys.map { it.trim() }.filter { it.isNotEmpty() }
    lock.withLock {
      // Returning early keeps the existing pool object, and its cooldown state, when the trimmed
      // list is unchanged. Dropping blank entries also satisfies the pool's check that no key is
      // empty.
      if (normalized == keyPool.keys) return
      keyPool = TianDiTuKeyPool(normalized)
    }
  }

  /**
   * 更新受保护的服务地址，保存时只记录 host。
   */
  fun setAuthenticatedServiceURL(url: String?) {
    val host = hostOf(url)
    lock.withLock {
      // Only one host is kept; a null, blank or host-less URL empties the set.
      authenticatedHosts = host?.let { setOf(it) } ?: emptySet()
    }
  }

  val currentAuthToken: String?
    get() = lock.withLock { authToken }

  val currentAuthenticatedHosts: Set<String>
    get() = lock.withLock { authenticatedHosts }

  val currentKeyPool: TianDiTuKeyPool
    get() = lock.withLock { keyPool }

  fun hostOf(url: String?): String? {
    if (url.isNullOrBlank()) return null
    return runCatching { URI(url).host?.lowercase(Locale.ROOT) }.getOrNull()
  }
}
