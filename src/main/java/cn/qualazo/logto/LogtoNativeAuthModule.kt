/*
 * Exposes a Logto sign-in bridge to JavaScript as an Expo module, with most functions delegating
 * to one DailySyncLogtoClient created by initialize. Client calls that report through completion
 * callbacks are turned into suspending calls by awaitEmpty and awaitResult, which resume or fail
 * the waiting coroutine. The client, its configuration key and the redirect URI are shared state,
 * replaced together by initialize. requireClient throws until initialize has succeeded, so
 * initialize must run before those calls. Token refresh failures the server answered with
 * invalid_grant surface as LogtoCredentialsInvalidException.
 */
package cn.qualazo.logto

import android.app.Activity
import android.app.Application
import android.net.Uri
import android.os.Build
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import io.logto.sdk.android.completion.Completion
import io.logto.sdk.android.completion.EmptyCompletion
import io.logto.sdk.android.exception.LogtoException
import io.logto.sdk.android.type.AccessToken
import io.logto.sdk.android.type.LogtoConfig
import io.logto.sdk.core.exception.ResponseException
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class LogtoNativeAuthModule : Module() {
  /**
   * toMap uses this instance, so a field such as expiresAt comes out under the key expires_at.
   */
  private val gson: Gson = GsonBuilder()
    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
    .create()
  /**
   * All three fields stay null until the first initialize succeeds, and are only set there.
   */
  private var client: DailySyncLogtoClient? = null
  private var configurationKey: String? = null
  private var redirectUri: String? = null

  override fun definition() =
    ModuleDefinition {
      Name("LogtoNativeAuth")

      // True from API 33 on; needs no client, so it may run before initialize.
      AsyncFunction("supportsSharedCredentialStorage") {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
      }

      AsyncFunction("credentialSnapshot") {
        requireClient().credentialSnapshot()
      }

      AsyncFunction("hydrateCredentials") { idToken: String?, refreshToken: String? ->
        requireClient().hydrateCredentials(idToken, refreshToken)
      }

      AsyncFunction("clearLegacyCredentials") {
        requireClient().clearPersistedCredentials()
      }

      AsyncFunction("initialize") { config: LogtoNativeConfigRecord ->
        initialize(config)
      }

      AsyncFunction("isAuthenticated") {
        requireClient().isAuthenticated()
      }

      AsyncFunction("signIn") Coroutine {
        SignInCoroutine(this@LogtoNativeAuthModule).execute()
      }

      AsyncFunction("signOut") Coroutine {
        clearCredentialsAfterEmptyAwait()
      }

      AsyncFunction("clearCredentials") Coroutine {
        awaitEmpty {
          requireClient().clearAllTokens(it)
        }
      }

      AsyncFunction("getAccessToken") Coroutine { resource: String? ->
        accessTokenIfAuthenticated(resource)
      }

      AsyncFunction("getAccountAccessToken") Coroutine {
        defaultAccessToken()
      }

      AsyncFunction("getIdToken") {
        requireClient().rawIdToken()
      }

      AsyncFunction("getIdTokenClaims") Coroutine {
        idTokenClaimsMap()
      }

      AsyncFunction("fetchUserInfo") Coroutine {
        userInfoMap()
      }

      // Resolves with the query parameters of the callback URI the client returns, not the URI
      // itself.
      AsyncFunction("authorizeWechat") Coroutine {
          state: String,
          idToken: String ->
        val callbackUri = awaitResult<LogtoException, String> {
          requireClient().authorizeWechat(state, idToken, it)
        }
        queryParameters(callbackUri)
      }

      AsyncFunction("startSocialSession") Coroutine { authorizationUri: String, callbackUri: String ->
        SocialAuthFlow(this@LogtoNativeAuthModule, authorizationUri, callbackUri).execute()
      }

      AsyncFunction("handleSessionCallback") Coroutine { uri: String, state: String ->
        runSessionCallbackOnMain(uri, state)
      }

      // Takes one string argument but always rejects.
      AsyncFunction("createPasskey") { _: String -> unsupportedPasskey() }
    }

  private fun initialize(config: LogtoNativeConfigRecord) {
    // Blank means empty or only whitespace; the first missing field found is the one reported.
    if (config.endpoint.isBlank()) {
      throw LogtoNativeAuthException("Missing Logto endpoint.")
    }
    if (config.appId.isBlank()) {
      throw LogtoNativeAuthException("Missing Logto appId.")
    }
    if (config.redirectUri.isBlank()) {
      throw LogtoNativeAuthException("Missing Logto redirectUri.")
    }

    // Key identifying the current configuration; an unchanged key keeps the existing client.
    val nextConfigurationKey =
      listOf(
        config.endpoint,
        config.appId,
        config.redirectUri,
        config.resources.joinToString("\u001F"),
        config.scopes.joinToString("\u001F"),
        config.sharedCredentialStorage.toString(),
      ).joinToString("\u001E")

    // An equal key reuses the existing client and its stored credentials. loadLegacyCredentials is
    // not part of the key, so changing only that value keeps the old client.
    if (configurationKey == nextConfigurationKey && client != null) {
      return
    }

    // A lost React context and a context that is not an Application fail with different
    // exceptions.
    val application = (appContext.reactContext ?: throw Exceptions.ReactContextLost())
      .applicationContext as? Application
      ?: throw LogtoNativeAuthException("Android application context is unavailable.")

    // If the constructor throws, client, redirectUri and configurationKey all keep their previous
    // values, because they are assigned only after it returns.
    client =
      DailySyncLogtoClient(
        LogtoConfig(
          config.endpoint,
          config.appId,
          config.scopes,
          config.resources,
          false,
        ),
        application,
        config.sharedCredentialStorage,
        config.loadLegacyCredentials,
      )
    redirectUri = config.redirectUri
    configurationKey = nextConfigurationKey
  }

  internal fun requireClient(): DailySyncLogtoClient =
    client ?: throw LogtoNativeAuthException("Logto native auth must be initialized before use.")

  internal fun requireRedirectUri(): String =
    redirectUri ?: throw LogtoNativeAuthException("Logto redirect URI is unavailable.")

  internal fun requireActivity(): Activity =
    appContext.currentActivity ?: throw LogtoNativeAuthException("The current Android activity is unavailable.")

  /**
   * Suspends until the client invokes the completion handed to start; AwaitEmptyCompletion
   * receives allowNotAuthenticated and resumes the continuation.
   */
  internal suspend fun awaitEmpty(
    allowNotAuthenticated: Boolean = false,
    start: (EmptyCompletion<LogtoException>) -> Unit,
  ) {
    suspendCancellableCoroutine<Unit> { continuation ->
      start(AwaitEmptyCompletion(continuation, allowNotAuthenticated))
    }
  }

  internal suspend fun <E : RuntimeException, T> awaitResult(start: (Completion<E, T>) -> Unit): T =
    suspendCancellableCoroutine { continuation ->
      start(
        object : Completion<E, T> {
          override fun onComplete(throwable: E?, result: T?) {
            // An error wins over any result; with no error the result is passed on unchecked, even
            // when null.
            if (throwable != null) {
              continuation.resumeWithException(throwable)
            } else {
              @Suppress("UNCHECKED_CAST")
              continuation.resume(result as T)
            }
          }
        },
      )
    }

  internal suspend fun getAccessToken(resource: String?): AccessToken =
    try {
      awaitResult<LogtoException, AccessToken> { completion ->
        requireClient().getAccessToken(resource, completion)
      }
    } catch (error: LogtoException) {
      // Only refresh failures with invalid_grant are remapped; every other LogtoException is
      // rethrown unchanged.
      if (isInvalidGrant(error)) {
        throw LogtoCredentialsInvalidException(error)
      }
      throw error
    }

  // A failed refresh counts as invalid only when the token endpoint answered "invalid_grant".
  private fun isInvalidGrant(error: LogtoException): Boolean {
    // Any other message returns false at once, whatever the detail says.
    if (error.message != "UNABLE_TO_FETCH_TOKEN_BY_REFRESH_TOKEN") {
      return false
    }
    val responseContent = (error.cause as? ResponseException)?.responseContent
    // Both the raw response body and the detail are tried as JSON; for example
    // {"error":"invalid_grant"} matches, while null or non-JSON text fails to parse and counts as
    // false.
    val jsonInvalidGrant = listOf(responseContent, error.detail).any { value ->
      runCatching {
        JSONObject(value ?: "").optString("error") == "invalid_grant"
      }.getOrDefault(false)
    }
    if (jsonInvalidGrant) {
      return true
    }
    // Fallback for non-JSON text: a detail such as "Invalid_Grant: expired" matches because the
    // search ignores case.
    return error.detail?.contains("invalid_grant", ignoreCase = true) == true ||
      error.cause?.message?.contains("invalid_grant", ignoreCase = true) == true
  }

  /**
   * Serializes the value to JSON and parses it back as a map; Gson reads JSON numbers in such a
   * map as Double, so integers come back as values like 3.0.
   */
  @Suppress("UNCHECKED_CAST")
  internal fun toMap(value: Any): Map<String, Any?> =
    gson.fromJson(gson.toJson(value), Map::class.java) as Map<String, Any?>

  internal fun queryParameters(uri: String): Map<String, String> {
    val parsed = Uri.parse(uri)
    return parsed.queryParameterNames.associateWith { key ->
      parsed.getQueryParameter(key).orEmpty()
    }
  }

  /** The query parameters of a session's callback URI, whose state must be the one the session sent. */
  internal fun handleSessionCallback(uri: String, state: String): Map<String, String> {
    val parameters = queryParameters(uri)
    // A callback with no state parameter yields null here and is rejected like a mismatch.
    if (parameters["state"] != state) {
      throw LogtoNativeAuthException("Logto session callback state does not match.")
    }
    return parameters
  }

  /**
   * Declared with a map return type so it can stand where a result is expected, yet it always
   * throws.
   */
  private fun unsupportedPasskey(): Map<String, Any?> =
    throw LogtoNativeAuthException("Passkey creation is not supported on Android yet.")

}
