/*
 * Bridges a Logto result callback to a suspended coroutine, resuming it with the result, the
 * reported exception, or a LogtoNativeAuthException when both are null.
 */
package cn.qualazo.logto

import io.logto.sdk.android.completion.Completion
import io.logto.sdk.android.exception.LogtoException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

internal class AwaitResultCompletion<T>(
  private val continuation: CancellableContinuation<T>,
) : Completion<LogtoException, T?> {
  override fun onComplete(e: LogtoException?, result: T?) {
    if (!continuation.isActive) return
    // An error wins even if a result is present, and a null result without an error is treated as
    // a failure, not returned as null.
    when {
      e != null -> continuation.resumeWithException(e)
      result != null -> continuation.resume(result)
      else ->
        continuation.resumeWithException(
          LogtoNativeAuthException("Logto returned an empty result."),
        )
    }
  }
}
