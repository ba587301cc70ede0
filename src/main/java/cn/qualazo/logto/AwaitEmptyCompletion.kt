/*
 * Bridges a Logto callback that carries no result to a suspended coroutine, resuming it with Unit
 * on success or with the reported exception otherwise.
 */
package cn.qualazo.logto

import io.logto.sdk.android.completion.EmptyCompletion
import io.logto.sdk.android.exception.LogtoException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

internal class AwaitEmptyCompletion(
  private val continuation: CancellableContinuation<Unit>,
  private val allowNotAuthenticated: Boolean,
) : EmptyCompletion<LogtoException> {
  override fun onComplete(e: LogtoException?) {
    // Ignores the callback if the continuation was already cancelled or resumed, because resuming
    // it a second time would throw.
    if (!continuation.isActive) return
    // A "not authenticated" error counts as success when the caller allows it.
    if (e == null || (allowNotAuthenticated && e.message == "NOT_AUTHENTICATED")) {
      continuation.resume(Unit)
    } else {
      continuation.resumeWithException(e)
    }
  }
}
