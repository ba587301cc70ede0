// Stand-in for the Logto Android SDK's error: the message names the failure (NOT_AUTHENTICATED,
// USER_CANCELED, UNABLE_TO_FETCH_TOKEN_BY_REFRESH_TOKEN, ...).
package io.logto.sdk.android.exception

class LogtoException(
  message: String,
  cause: Throwable? = null,
  val detail: String? = null,
) : RuntimeException(message, cause)
