/*
 * Starter that asks the module's Logto client for ID token claims, passing the completion straight
 * through and resolving the client on every invocation.
 */
package cn.qualazo.logto

import io.logto.sdk.android.completion.Completion
import io.logto.sdk.android.exception.LogtoException
import io.logto.sdk.core.type.IdTokenClaims

internal class IdTokenClaimsRequest(
  private val module: LogtoNativeAuthModule,
) : (Completion<LogtoException, IdTokenClaims?>) -> Unit {
  override fun invoke(completion: Completion<LogtoException, IdTokenClaims?>) {
    module.requireClient().getIdTokenClaims(completion)
  }
}
