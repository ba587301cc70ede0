/*
 * Exercises the LogtoNativeAuth module end to end through the app host: configuration checks,
 * client reuse, persistence in the app's .credentials file, the browser sign-in driven by
 * LogtoBrowser, token refresh and its error mapping, claims, and the WeChat and social callback
 * helpers. Most tests call initialize first, since other functions reject without it.
 */
package cn.qualazo.logto

import android.content.Intent
import cn.qualazo.app.android.AppHost
import cn.qualazo.app.android.wxapi.WXEntryActivity
import cn.qualazo.keystore.AndroidKeyStoreProvider
import io.logto.sdk.android.LogtoBrowser
import io.logto.sdk.android.exception.LogtoException
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LogtoNativeAuthModuleTest {
  private val config = mapOf(
    "endpoint" to "https://auth.example.test/",
    "appId" to "app1",
    "redirectUri" to "cn.qualazo.app://callback",
    "resources" to listOf("https://api.example.test"),
  )
  /**
   * The name is logto- plus the hex of appId's hash read as unsigned, so a negative hash produces
   * no minus sign.
   */
  private val credentialFile
    get() = File(RuntimeEnvironment.getApplication().noBackupFilesDir, "logto-${"app1".hashCode().toUInt().toString(16)}.credentials")

  @Before
  fun start() {
    AndroidKeyStoreProvider.install()
    AppHost.start()
  }

  /**
   * Adding pairs to the map replaces keys already configured, so each call can change one field.
   */
  private fun initialize(vararg changes: Pair<String, Any?>) = AppHost.result("LogtoNativeAuth.initialize", config + changes)

  private fun signIn(user: String = "alice") {
    val promise = AppHost.call("LogtoNativeAuth.signIn")
    awaitBrowser()
    // Completing the shown browser page as the given user lets the pending signIn promise settle.
    assertTrue(LogtoBrowser.signIn(user))
    AppHost.settle(promise).get()
  }

  private fun awaitBrowser() = AppHost.await("no browser shown") { LogtoBrowser.current != null }

  private fun snapshot() = AppHost.result("LogtoNativeAuth.credentialSnapshot") as Map<*, *>

  @Test
  fun initializeRefusesMissingFieldsAndKeepsTheClientForTheSameConfiguration() {
    listOf("endpoint", "appId", "redirectUri").forEach { field ->
      val error = AppHost.error("LogtoNativeAuth.initialize", config - field)
      assertEquals("ERR_LOGTO_NATIVE_AUTH" to "Missing Logto $field.", error.code to error.message)
    }
    initialize()
    AppHost.result("LogtoNativeAuth.hydrateCredentials", "id", "rt")
    // Adding only loadLegacyCredentials keeps the hydrated refresh token, so the same client stays
    // in use.
    initialize("loadLegacyCredentials" to true)
    assertEquals("rt", snapshot()["refreshToken"])
    initialize("scopes" to listOf("email"))
    // A changed scope list yields a client without the hydrated tokens.
    assertEquals(null, snapshot()["refreshToken"])
  }

  @Test
  fun newClientsLoadLegacyCredentialsStrictlyOnlyInSharedMode() {
    initialize()
    signIn()
    val persisted = snapshot()
    assertTrue(credentialFile.exists())

    initialize("scopes" to listOf("profile"))
    // A new client in the default mode reads back what signIn persisted.
    assertEquals(persisted, snapshot())
    initialize("sharedCredentialStorage" to true)
    // Shared storage without loadLegacyCredentials starts empty, even though the file exists.
    assertEquals(mapOf("idToken" to null, "refreshToken" to null), snapshot())

    // The file is overwritten with bytes the storage cannot read.
    credentialFile.writeBytes(byteArrayOf(0, 0, 0, 12) + ByteArray(20))
    val shared = config + ("sharedCredentialStorage" to true) + ("loadLegacyCredentials" to true)
    // The scopes change forces a new client, because loadLegacyCredentials alone would keep the
    // old one; the new client's load is strict, so initialize rejects and the file stays.
    val strict = AppHost.error("LogtoNativeAuth.initialize", shared + ("scopes" to listOf("email")))
    assertEquals("ERR_LOGTO_CREDENTIAL_STORAGE", strict.code)
    assertTrue(credentialFile.exists())
  }

  @Test
  fun functionsNeedInitialize() {
    assertEquals(
      "Logto native auth must be initialized before use.",
      AppHost.error("LogtoNativeAuth.isAuthenticated").message
    )
  }

  @Test
  fun stateAndCredentialFunctions() {
    // This call resolves true before initialize runs.
    assertEquals(true, AppHost.result("LogtoNativeAuth.supportsSharedCredentialStorage"))
    initialize()
    assertEquals(false, AppHost.result("LogtoNativeAuth.isAuthenticated"))
    AppHost.result("LogtoNativeAuth.hydrateCredentials", "header.e30.", "rt_1")
    // Hydrated tokens alone make isAuthenticated true, before any sign-in.
    assertEquals(true, AppHost.result("LogtoNativeAuth.isAuthenticated"))
    assertEquals("header.e30.", AppHost.result("LogtoNativeAuth.getIdToken"))
    assertEquals(mapOf("idToken" to "header.e30.", "refreshToken" to "rt_1"), snapshot())

    signIn()
    assertTrue(credentialFile.exists())
    AppHost.result("LogtoNativeAuth.clearLegacyCredentials")
    // clearLegacyCredentials removes the file that signIn wrote.
    assertFalse(credentialFile.exists())
  }

  @Test
  fun signInRunsTheBrowserFlowAndPersists() {
    initialize()
    val cancelled = AppHost.call("LogtoNativeAuth.signIn")
    awaitBrowser()
    val shown = LogtoBrowser.current!!
    // The authorization URL carries the configured redirect URI.
    assertEquals("cn.qualazo.app://callback", shown.getQueryParameter("redirect_uri"))
    assertTrue(LogtoBrowser.cancel())
    assertEquals("ERR_LOGTO_SIGN_IN_CANCELLED", AppHost.error(cancelled).code)
    // A cancelled flow rejects with its own code and writes nothing.
    assertFalse(credentialFile.exists())

    signIn()
    assertEquals(true, AppHost.result("LogtoNativeAuth.isAuthenticated"))
    val persisted = LogtoCredentialStorage(RuntimeEnvironment.getApplication(), "app1").read()
    // The stored refresh token matches the one the client holds.
    assertEquals(snapshot()["refreshToken"], persisted?.refreshToken)
  }

  @Test
  fun signOutClearsPersistedCredentialsAndCountsSignedOutAsDone() {
    initialize()
    signIn()
    AppHost.result("LogtoNativeAuth.signOut")
    assertEquals(false, AppHost.result("LogtoNativeAuth.isAuthenticated"))
    assertFalse(credentialFile.exists())
    // NOT_AUTHENTICATED from the SDK counts as done.
    assertNull(AppHost.result("LogtoNativeAuth.signOut"))

    signIn()
    // clearCredentials also leaves the client signed out.
    AppHost.result("LogtoNativeAuth.clearCredentials")
    assertEquals(false, AppHost.result("LogtoNativeAuth.isAuthenticated"))
  }

  @Test
  fun accessTokensAreNullSignedOutAndRejectedRefreshTokensInvalid() {
    initialize()
    // While signed out, both token getters resolve null instead of rejecting.
    assertNull(AppHost.result("LogtoNativeAuth.getAccessToken", "https://api.example.test"))
    assertNull(AppHost.result("LogtoNativeAuth.getAccountAccessToken"))

    signIn()
    val before = snapshot()["refreshToken"]
    assertTrue((AppHost.result("LogtoNativeAuth.getAccessToken", "https://api.example.test") as String).startsWith("at_"))
    assertNotNull(AppHost.result("LogtoNativeAuth.getAccountAccessToken"))
    // The rotated refresh token is what is persisted.
    val rotated = snapshot()["refreshToken"]
    assertFalse(before == rotated)
    assertEquals(rotated, LogtoCredentialStorage(RuntimeEnvironment.getApplication(), "app1").read()?.refreshToken)

    // Other failures pass unchanged.
    val other = AppHost.error("LogtoNativeAuth.getAccessToken", "https://unknown.example.test")
    // An unknown resource is not an invalid_grant case, so the SDK's exception comes back wrapped
    // as ERR_UNEXPECTED.
    assertEquals("ERR_UNEXPECTED", other.code)
    assertTrue(other.cause is LogtoException)

    // invalid_grant as a JSON body (a refresh token never issued) and as text (a revoked one).
    AppHost.result("LogtoNativeAuth.hydrateCredentials", "x.e30.", "rt_never_issued")
    assertEquals("ERR_LOGTO_CREDENTIALS_INVALID", AppHost.error("LogtoNativeAuth.getAccountAccessToken").code)
    signIn()
    val issued = snapshot()
    // Signing out makes the refresh token just issued fail when it is restored below.
    AppHost.result("LogtoNativeAuth.signOut")
    AppHost.result("LogtoNativeAuth.hydrateCredentials", issued["idToken"], issued["refreshToken"])
    // A null resource is accepted and still goes through the refresh.
    assertEquals("ERR_LOGTO_CREDENTIALS_INVALID", AppHost.error("LogtoNativeAuth.getAccessToken", null).code)
  }

  @Test
  fun claimsAndUserInfoAsSnakeCaseMaps() {
    initialize()
    signIn("bob")
    val claims = AppHost.result("LogtoNativeAuth.getIdTokenClaims") as Map<*, *>
    assertEquals("bob", claims["username"])
    // Claims keep their snake_case names, such as auth_time, which here equals iat.
    assertEquals(claims["iat"], claims["auth_time"])
    // User info holds only sub and username, with sub matching the ID token.
    assertEquals(mapOf("sub" to claims["sub"], "username" to "bob"), AppHost.result("LogtoNativeAuth.fetchUserInfo"))
  }

  @Test
  fun wechatAuthorizationAndSocialSessionsEndInCallbackParameters() {
    initialize()
    val wechat = AppHost.result("LogtoNativeAuth.authorizeWechat", "s-1", "id-token") as Map<*, *>
    assertEquals("s-1", wechat["state"])
    // The state passed in is echoed back together with a code.
    assertNotNull(wechat["code"])

    val social = AppHost.result("LogtoNativeAuth.startSocialSession", "https://idp.example.test/auth?state=st", "cn.qualazo.app://social") as Map<*, *>
    // The state is read from the query of the authorization URI.
    assertEquals("st", social["state"])
    assertEquals(
      "Unsupported social authorization URI.",
      AppHost.error("LogtoNativeAuth.startSocialSession", "wechat://auth?state=st", "cn.qualazo.app://social").message
    )

    // A matching state yields the callback's code and state; a different expected state rejects
    // below.
    assertEquals(
      mapOf("code" to "c", "state" to "st"),
      AppHost.result("LogtoNativeAuth.handleSessionCallback", "cn.qualazo.app://social?code=c&state=st", "st")
    )
    assertEquals(
      "ERR_LOGTO_NATIVE_AUTH",
      AppHost.error("LogtoNativeAuth.handleSessionCallback", "cn.qualazo.app://social?code=c&state=st", "other").code
    )
  }

  @Test
  fun createPasskeyIsNotSupported() {
    // Rejects even without initialize.
    assertEquals("Passkey creation is not supported on Android yet.", AppHost.error("LogtoNativeAuth.createPasskey", "{}").message)
  }

  @Test
  fun wxEntryActivityOpensOnWechatsCallbackAndCloses() {
    val application = RuntimeEnvironment.getApplication()
    val activity = Robolectric.buildActivity(WXEntryActivity::class.java, Intent(application, WXEntryActivity::class.java)).create().get()
    // The activity finishes during create.
    assertTrue(activity.isFinishing)
  }
}
