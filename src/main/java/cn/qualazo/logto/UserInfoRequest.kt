/*
 * Starter that fetches user info through the module's Logto client, resolving the client per
 * invocation and handing the completion straight through.
 */
package cn.qualazo.logto

import io.logto.sdk.android.completion.Completion
import io.logto.sdk.android.exception.LogtoException
import io.logto.sdk.core.type.UserInfoResponse

internal class UserInfoRequest(
  private val module: LogtoNativeAuthModule,
) : (Completion<LogtoException, UserInfoResponse?>) -> Unit {
  override fun invoke(completion: Completion<LogtoException, UserInfoResponse?>) {
    module.requireClient().fetchUserInfo(completion)
  }
}
