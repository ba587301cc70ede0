/*
 * Rewrites outgoing Mapbox HTTP requests for the whole process. Requests to TianDiTu hosts get
 * their tk query value replaced by a key from the current pool, requests to the configured
 * authenticated host get a Bearer token header, and all other requests pass through unchanged.
 * Every request reads MapNetworkConfig afresh, so configuration changes apply to the next request
 * without reinstalling the interceptor. registerIfNeeded must run before map traffic starts, or no
 * rewriting happens.
 */
package expo.modules.dailysyncnativemap

import com.mapbox.common.HttpRequest
import com.mapbox.common.HttpRequestOrResponse
import com.mapbox.common.HttpResponse
import com.mapbox.common.HttpServiceFactory
import com.mapbox.common.HttpServiceInterceptorInterface
import com.mapbox.common.HttpServiceInterceptorRequestContinuation
import com.mapbox.common.HttpServiceInterceptorResponseContinuation
import java.net.URI
import java.util.Locale

// 进程级的 Mapbox HttpService 拦截器：天地图瓦片请求按 key 池改写 tk，
// 受保护服务的请求注入 Authorization，其余请求原样放行。
internal class MapHttpInterceptor : HttpServiceInterceptorInterface {
  companion object {
    @Volatile private var registered = false
    private const val TIAN_DI_TU_HOST_SUFFIX = ".tianditu.gov.cn"

    /**
     * 把本拦截器安装进进程级 HttpService，保证地图请求带上 auth token / 天地图 key 池。
     * 幂等：重复调用不会重复注册。
     */
    fun registerIfNeeded() {
      // Double-checked locking: the volatile flag lets repeat callers return without taking the
      // lock, and the second check inside the lock stops two racing threads from both installing
      // an interceptor.
      if (registered) return
      synchronized(this) {
        if (registered) return
        HttpServiceFactory.setHttpServiceInterceptor(MapHttpInterceptor())
        registered = true
      }
    }
  }

  override fun onRequest(
    request: HttpRequest,
    continuation: HttpServiceInterceptorRequestContinuation
  ) {
    val host = hostOf(request.url)
    // The TianDiTu branch is tested before the authenticated set, so a TianDiTu host never
    // receives the Authorization header. Hosts are lowercased so they match the lowercased set
    // built by MapNetworkConfig.hostOf.
    when {
      host == null -> continuation.run(HttpRequestOrResponse(request))
      host.endsWith(TIAN_DI_TU_HOST_SUFFIX) ->
        continuation.run(HttpRequestOrResponse(rewriteTianDiTu(request, host)))
      host in MapNetworkConfig.currentAuthenticatedHosts ->
        continuation.run(HttpRequestOrResponse(injectAuthorization(request)))
      else -> continuation.run(HttpRequestOrResponse(request))
    }
  }

  override fun onResponse(
    response: HttpResponse,
    continuation: HttpServiceInterceptorResponseContinuation
  ) {
    continuation.run(response)
  }

  private fun rewriteTianDiTu(request: HttpRequest, host: String): HttpRequest {
    val pool = MapNetworkConfig.currentKeyPool
    if (pool.isEmpty) return request
    // For "t3.tianditu.gov.cn" the first label is "t3", which gives index 3. If any step fails,
    // the request is returned unchanged rather than failed.
    val subdomain = host.substringBefore('.')
    val index = TianDiTuKeyPool.subdomainIndex(subdomain) ?: return request
    val key = pool.keyFor(index) ?: return request
    val replaced = TianDiTuKeyPool.replaceKey(request.url, key) ?: return request
    return request.toBuilder().url(replaced).build()
  }

  private fun injectAuthorization(request: HttpRequest): HttpRequest {
    val token = MapNetworkConfig.currentAuthToken ?: return request
    if (token.isEmpty()) return request
    // Headers are copied into a new map before the request is rebuilt, and any existing
    // Authorization value is overwritten.
    val headers = HashMap(request.headers)
    headers["Authorization"] = "Bearer $token"
    return request.toBuilder().headers(headers).build()
  }

  private fun hostOf(url: String): String? =
    runCatching { URI(url).host?.lowercase(Locale.ROOT) }.getOrNull()
}
