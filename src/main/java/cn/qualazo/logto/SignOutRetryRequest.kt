/*
 * Makes the same signOut call as SignOutRequest, resolving the client when invoked and passing the
 * completion straight through.
 */
package cn.qualazo.logto

import io.logto.sdk.android.completion.EmptyCompletion
import io.logto.sdk.android.exception.LogtoException

internal class SignOutRetryRequest(
  private val module: LogtoNativeAuthModule,
) : (EmptyCompletion<LogtoException>) -> Unit {
  override fun invoke(completion: EmptyCompletion<LogtoException>) {
    module.requireClient().signOut(completion)
  }
}
