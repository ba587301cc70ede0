/*
 * Switches to the main dispatcher and runs SignInFlow there, suspending until it finishes or
 * throws.
 */
package cn.qualazo.logto

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SignInCoroutine(
  private val module: LogtoNativeAuthModule,
) {
  suspend fun execute() {
    withContext(Dispatchers.Main) {
      SignInFlow(module).execute()
    }
  }
}
