/*
 * Gives the default-resource access token, or null when unauthenticated.
 */
package cn.qualazo.logto

internal suspend fun LogtoNativeAuthModule.defaultAccessToken(): String? {
    if (!requireClient().isAuthenticated()) return null
    val token = getAccessToken(null)
    // Credentials are persisted after the token fetch returns.
    requireClient().persistCredentials()
    return token.token
}
