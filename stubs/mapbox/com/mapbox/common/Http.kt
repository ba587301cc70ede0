// Stand-in for the Mapbox common library's HTTP service (the renderer's SDK): requests, the
// process-wide interceptor the app installs, and the continuations it answers through. Every map
// request passes through HttpServiceFactory.intercept, as the SDK's HTTP service does.
package com.mapbox.common

class HttpRequest private constructor(val url: String, val headers: HashMap<String, String>) {
  fun toBuilder() = Builder().url(url).headers(headers)

  class Builder {
    private var url = ""
    private var headers = HashMap<String, String>()

    fun url(url: String) = apply { this.url = url }

    fun headers(headers: HashMap<String, String>) = apply { this.headers = HashMap(headers) }

    fun build() = HttpRequest(url, headers)
  }
}

class HttpResponse(val request: HttpRequest, val code: Int, val data: ByteArray)

class HttpRequestOrResponse private constructor(val request: HttpRequest?, val response: HttpResponse?) {
  constructor(request: HttpRequest) : this(request, null)
  constructor(response: HttpResponse) : this(null, response)
}

fun interface HttpServiceInterceptorRequestContinuation {
  fun run(requestOrResponse: HttpRequestOrResponse)
}

fun interface HttpServiceInterceptorResponseContinuation {
  fun run(response: HttpResponse)
}

interface HttpServiceInterceptorInterface {
  fun onRequest(request: HttpRequest, continuation: HttpServiceInterceptorRequestContinuation)

  fun onResponse(response: HttpResponse, continuation: HttpServiceInterceptorResponseContinuation)
}

object HttpServiceFactory {
  @Volatile
  private var interceptor: HttpServiceInterceptorInterface? = null

  @JvmStatic
  fun setHttpServiceInterceptor(interceptor: HttpServiceInterceptorInterface?) {
    this.interceptor = interceptor
  }

  /** What the HTTP service does with a map request before sending it: the interceptor's answer. */
  fun intercept(request: HttpRequest): HttpRequestOrResponse {
    val current = interceptor ?: return HttpRequestOrResponse(request)
    var result: HttpRequestOrResponse? = null
    current.onRequest(request) { result = it }
    return checkNotNull(result) { "The interceptor did not continue the request" }
  }
}

object MapboxOptions {
  @Volatile
  var accessToken: String = ""
}
