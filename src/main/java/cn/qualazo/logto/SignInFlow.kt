/*
 * Suspends through Logto sign-in, turns a user cancellation into a coded error, and persists
 * credentials only after sign-in succeeds.
 */
package cn.qualazo.logto

import expo.modules.kotlin.exception.CodedException
import io.logto.sdk.android.exception.LogtoException

internal class SignInFlow(
  private val module: LogtoNativeAuthModule,
) {
  suspend fun execute() {
    try {
      module.awaitEmpty(
        start = SignInRequest(module),
      )
    } catch (e: LogtoException) {
      // Any other Logto error is rethrown unchanged.
      if (e.message == "USER_CANCELED") {
        throw CodedException(
          "ERR_LOGTO_SIGN_IN_CANCELLED",
          "User canceled Logto sign-in.",
          e,
        )
      }
      throw e
    }
    // Reached only when sign-in completed without an exception.
    module.requireClient().persistCredentials()
  }
}
