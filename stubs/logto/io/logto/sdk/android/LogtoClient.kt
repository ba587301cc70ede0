// Stand-in for the Logto Android SDK's client (a sign-in service's client, not served by the
// registries here). Plain: it plays the sign-in service too. Sign-in opens the browser at the
// authorization URI and waits for LogtoBrowser to return (a user's code) or cancel; tokens are
// issued here (an unsigned JWT as ID token, refresh tokens that rotate), a refresh token never
// issued is refused with invalid_grant (JSON), a revoked one with invalid_grant (text), a resource
// the config does not name with invalid_target, and NOT_AUTHENTICATED when signed out.
package io.logto.sdk.android

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.util.Base64
import io.logto.sdk.android.completion.Completion
import io.logto.sdk.android.completion.EmptyCompletion
import io.logto.sdk.android.exception.LogtoException
import io.logto.sdk.android.type.AccessToken
import io.logto.sdk.android.type.LogtoConfig
import io.logto.sdk.core.exception.ResponseException
import io.logto.sdk.core.type.IdTokenClaims
import io.logto.sdk.core.type.UserInfoResponse
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

/**
 * In this stub the application is never used and the tokens live only in these fields, whatever
 * the config's usingPersistStorage says; the SDK's client uses the application to keep tokens in
 * storage when persistence is on.
 */
open class LogtoClient(val config: LogtoConfig, application: Application) {
  var idToken: String? = null
  var refreshToken: String? = null
  val accessTokenMap = mutableMapOf<String, AccessToken>()

  fun isAuthenticated(): Boolean = idToken != null

  fun signIn(context: Activity, redirectUri: String, completion: EmptyCompletion<LogtoException>) {
    val state = UUID.randomUUID().toString()
    // This stub's authorization URI carries no PKCE code challenge, which the SDK adds. The
    // returned code is never exchanged at a token endpoint here; issueTokens takes the username
    // straight from it.
    val authorization = Uri.parse(config.endpoint).buildUpon().appendEncodedPath("oidc/auth")
      .appendQueryParameter("client_id", config.appId)
      .appendQueryParameter("redirect_uri", redirectUri)
      .appendQueryParameter("response_type", "code")
      .appendQueryParameter("scope", (listOf("openid", "offline_access") + config.scopes.orEmpty()).joinToString(" "))
      .appendQueryParameter("state", state)
      .build()
    LogtoBrowser.open(authorization) { redirect ->
      when {
        redirect == null -> completion.onComplete(LogtoException("USER_CANCELED"))
        !redirect.startsWith(redirectUri) || Uri.parse(redirect).getQueryParameter("state") != state ->
          completion.onComplete(LogtoException("INVALID_REDIRECT_URI"))
        else -> {
          issueTokens(Uri.parse(redirect).getQueryParameter("code").orEmpty().substringBefore("."))
          completion.onComplete(null)
        }
      }
    }
    context.startActivity(Intent(Intent.ACTION_VIEW, authorization))
  }

  fun signOut(completion: EmptyCompletion<LogtoException>) {
    if (!isAuthenticated()) return completion.onComplete(LogtoException("NOT_AUTHENTICATED"))
    refreshToken?.let { token -> synchronized(issued) { if (issued.remove(token)) revoked += token } }
    clearTokens()
    completion.onComplete(null)
  }

  fun clearAllTokens(completion: EmptyCompletion<LogtoException>) {
    clearTokens()
    completion.onComplete(null)
  }

  fun getAccessToken(resource: String?, completion: Completion<LogtoException, AccessToken?>) {
    val current = refreshToken
    if (!isAuthenticated() || current == null) return completion.onComplete(LogtoException("NOT_AUTHENTICATED"), null)
    val key = resource.orEmpty()
    accessTokenMap[key]?.takeIf { it.expiresAt > System.currentTimeMillis() / 1000 }?.let {
      return completion.onComplete(null, it)
    }
    val refused = synchronized(issued) {
      when {
        current in revoked -> ResponseException("invalid_grant: refresh token revoked", "invalid_grant: refresh token revoked")
        current !in issued -> ResponseException("HTTP 400", """{"error":"invalid_grant","error_description":"grant request is invalid"}""")
        resource != null && resource !in config.resources.orEmpty() ->
          ResponseException("HTTP 400", """{"error":"invalid_target","error_description":"resource indicator is invalid"}""")
        else -> {
          issued.remove(current)
          null
        }
      }
    }
    if (refused != null) {
      return completion.onComplete(LogtoException("UNABLE_TO_FETCH_TOKEN_BY_REFRESH_TOKEN", refused), null)
    }
    refreshToken = issueRefreshToken()
    val token = AccessToken("at_" + UUID.randomUUID(), resource ?: "openid", System.currentTimeMillis() / 1000 + 3600)
    accessTokenMap[key] = token
    completion.onComplete(null, token)
  }

  fun getIdTokenClaims(completion: Completion<LogtoException, IdTokenClaims?>) {
    val claims = idToken?.let(::claims) ?: return completion.onComplete(LogtoException("NOT_AUTHENTICATED"), null)
    completion.onComplete(
      null,
      IdTokenClaims(
        claims.getString("iss"),
        claims.getString("sub"),
        claims.getString("aud"),
        claims.getLong("exp"),
        claims.getLong("iat"),
        claims.getLong("auth_time"),
        claims.optString("username").ifEmpty { null },
      )
    )
  }

  /**
   * The user info comes from this stub's own ID token claims with no request made, where the SDK
   * calls the service's userinfo endpoint with an access token.
   */
  fun fetchUserInfo(completion: Completion<LogtoException, UserInfoResponse?>) {
    val claims = idToken?.let(::claims) ?: return completion.onComplete(LogtoException("NOT_AUTHENTICATED"), null)
    completion.onComplete(null, UserInfoResponse(claims.getString("sub"), claims.optString("username").ifEmpty { null }))
  }

  /** WeChat authorization for the user of [idToken]: the callback URI with a code bound to both. */
  fun authorizeWechat(state: String, idToken: String, completion: Completion<LogtoException, String?>) {
    val code = digest("$idToken\n$state").take(24)
    val callback = Uri.parse(config.endpoint).buildUpon().appendEncodedPath("callback/wechat")
      .appendQueryParameter("code", code)
      .appendQueryParameter("state", state)
      .build()
    completion.onComplete(null, callback.toString())
  }

  private fun clearTokens() {
    idToken = null
    refreshToken = null
    accessTokenMap.clear()
  }

  private fun issueTokens(username: String) {
    val now = System.currentTimeMillis() / 1000
    val claims = JSONObject()
      .put("iss", Uri.parse(config.endpoint).buildUpon().appendEncodedPath("oidc").build().toString())
      .put("sub", digest(username).take(12))
      .put("aud", config.appId)
      .put("exp", now + 3600)
      .put("iat", now)
      .put("auth_time", now)
      .put("username", username)
    idToken = listOf(JSONObject().put("alg", "none").put("typ", "JWT"), claims, "")
      .joinToString(".") { encode(it.toString()) }
    refreshToken = issueRefreshToken()
  }

  private fun issueRefreshToken(): String = ("rt_" + UUID.randomUUID()).also { synchronized(issued) { issued += it } }

  private fun claims(token: String): JSONObject =
    JSONObject(String(Base64.decode(token.split(".")[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)))

  private fun encode(text: String) =
    Base64.encodeToString(text.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

  private fun digest(text: String) =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

  private companion object {
    /** The sign-in service's refresh tokens: those it issued and has not rotated, and those revoked. */
    val issued = mutableSetOf<String>()
    val revoked = mutableSetOf<String>()
  }
}
