/*
 * Keeps at most one pending pay continuation under the object's lock. begin claims the slot.
 * resolve, reject or cancellation clears it, so the next begin can succeed.
 */
package cn.qualazo.wechatpay

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

// Holds the single pending pay request until its result arrives
internal object WechatPayResultStore {
  private var continuation: CancellableContinuation<Map<String, Any?>>? = null

  @Synchronized
  fun begin(next: CancellableContinuation<Map<String, Any?>>): Boolean {
    if (continuation != null) return false
    continuation = next
    // The identity check stops a late cancellation from clearing a newer request's continuation.
    next.invokeOnCancellation {
      synchronized(this) {
        if (continuation === next) continuation = null
      }
    }
    return true
  }

  @Synchronized
  fun resolve(result: Map<String, Any?>) {
    val current = continuation ?: return
    continuation = null
    // isActive skips resuming a continuation that was already cancelled.
    if (current.isActive) current.resume(result)
  }

  @Synchronized
  fun reject(error: Throwable) {
    val current = continuation ?: return
    continuation = null
    if (current.isActive) current.resumeWithException(error)
  }
}
