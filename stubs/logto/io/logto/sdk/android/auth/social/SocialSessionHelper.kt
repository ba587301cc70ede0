// Stand-in for the Logto Android SDK's social sessions. A web session (http or https
// authorization URI) completes with the callback URI, carrying the authorization's state and a
// code made from the authorization URI; any other URI has no session.
package io.logto.sdk.android.auth.social

import android.app.Activity
import android.net.Uri
import io.logto.sdk.android.completion.Completion

class SocialSession(
  private val authorizationUri: Uri,
  private val callbackUri: String,
  private val completion: Completion<SocialException, String?>,
) {
  fun start() {
    val callback = Uri.parse(callbackUri).buildUpon()
      .appendQueryParameter("code", "social-" + Integer.toHexString(authorizationUri.toString().hashCode()))
    authorizationUri.getQueryParameter("state")?.let { callback.appendQueryParameter("state", it) }
    completion.onComplete(null, callback.build().toString())
  }
}

object SocialSessionHelper {
  fun createSocialSession(
    context: Activity,
    authorizationUri: String,
    callbackUri: String,
    completion: Completion<SocialException, String?>,
  ): SocialSession? {
    val uri = Uri.parse(authorizationUri)
    if (uri.scheme != "http" && uri.scheme != "https") return null
    return SocialSession(uri, callbackUri, completion)
  }
}
