/*
 * Runs a social authorization session, suspends until it reports a callback URI string, then
 * returns that string's query parameters as a map.
 */
package cn.qualazo.logto

import io.logto.sdk.android.auth.social.SocialException

internal class SocialAuthFlow(
  private val module: LogtoNativeAuthModule,
  private val authorizationUri: String,
  private val callbackUri: String,
) {
  suspend fun execute(): Map<String, String> {
    val result =
      module.awaitResult<SocialException, String>(
        SocialSessionStarter(module, authorizationUri, callbackUri),
      )

    return module.queryParameters(result)
  }
}
