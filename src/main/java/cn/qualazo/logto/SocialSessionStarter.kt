/*
 * Creates a social session for the module's activity, authorization URI and callback URI, wires
 * the completion into it, and starts it.
 */
package cn.qualazo.logto

import io.logto.sdk.android.auth.social.SocialException
import io.logto.sdk.android.auth.social.SocialSessionHelper
import io.logto.sdk.android.completion.Completion

internal class SocialSessionStarter(
  private val module: LogtoNativeAuthModule,
  private val authorizationUri: String,
  private val callbackUri: String,
) : (Completion<SocialException, String?>) -> Unit {
  override fun invoke(completion: Completion<SocialException, String?>) {
    // When the helper returns no session, this starter throws, so the session never starts and the
    // completion is never called.
    val session =
      SocialSessionHelper.createSocialSession(
        module.requireActivity(),
        authorizationUri,
        callbackUri,
        completion,
      ) ?: throw LogtoNativeAuthException("Unsupported social authorization URI.")
    session.start()
  }
}
