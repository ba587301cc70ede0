// Part of the Logto SDK stand-in, with no counterpart in the SDK: the browser that sign-in opens.
// The user's part (the start's browser step, or a test) signs in as a user, which returns to the
// redirect URI with a code and the authorization's state, or cancels.
package io.logto.sdk.android

import android.net.Uri

object LogtoBrowser {
  private var authorization: Uri? = null
  private var onReturn: ((String?) -> Unit)? = null

  /** The authorization URI the browser shows, while a sign-in waits. */
  val current: Uri?
    @Synchronized get() = authorization

  @Synchronized
  internal fun open(uri: Uri, onReturn: (String?) -> Unit) {
    this.onReturn?.invoke(null)
    authorization = uri
    this.onReturn = onReturn
  }

  /** The user signs in as [username]; false when no sign-in waits. */
  fun signIn(username: String): Boolean {
    val uri = current ?: return false
    val redirect = Uri.parse(uri.getQueryParameter("redirect_uri")).buildUpon()
      .appendQueryParameter("code", username + "." + Integer.toHexString(uri.hashCode()))
      .appendQueryParameter("state", uri.getQueryParameter("state"))
      .build()
    return finish(redirect.toString())
  }

  /** The user closes the browser; false when no sign-in waits. */
  fun cancel(): Boolean = finish(null)

  private fun finish(redirect: String?): Boolean {
    val callback = synchronized(this) {
      onReturn.also {
        onReturn = null
        authorization = null
      }
    } ?: return false
    callback(redirect)
    return true
  }
}
