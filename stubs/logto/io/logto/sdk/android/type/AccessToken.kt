// Stand-in for the Logto Android SDK's access token.
package io.logto.sdk.android.type

class AccessToken(val token: String, scope: String, val expiresAt: Long)
