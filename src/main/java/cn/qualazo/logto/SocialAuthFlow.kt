package cn.qualazo.logto

internal class SocialAuthFlow(
  private val module: LogtoNativeAuthModule,
  private val authorizationUri: String,
  private val callbackUri: String,
) {
  suspend fun execute(): Map<String, String> {
    val result =
      module.awaitResult<String>(
        SocialSessionStarter(module, authorizationUri, callbackUri),
      )

    // The session's result string becomes a map of its query parameters.
    return module.queryParameters(result)
  }
}
