/*
 * Starter that calls signOut on the module's client with the given completion, resolving the
 * client at invocation time.
 */
package cn.qualazo.logto

import io.logto.sdk.android.completion.EmptyCompletion
import io.logto.sdk.android.exception.LogtoException

internal class SignOutRequest(
  private val module: LogtoNativeAuthModule,
) : (EmptyCompletion<LogtoException>) -> Unit {
  override fun invoke(completion: EmptyCompletion<LogtoException>) {
    module.requireClient().signOut(completion)
  }
}
