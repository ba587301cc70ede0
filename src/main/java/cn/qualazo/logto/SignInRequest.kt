/*
 * Starter that begins Logto sign-in with the module's client, activity and redirect URI, handing
 * the completion through and resolving each of them on every invocation.
 */
package cn.qualazo.logto

import io.logto.sdk.android.completion.EmptyCompletion
import io.logto.sdk.android.exception.LogtoException

internal class SignInRequest(
  private val module: LogtoNativeAuthModule,
) : (EmptyCompletion<LogtoException>) -> Unit {
  override fun invoke(completion: EmptyCompletion<LogtoException>) {
    module.requireClient().signIn(module.requireActivity(), module.requireRedirectUri(), completion)
  }
}
