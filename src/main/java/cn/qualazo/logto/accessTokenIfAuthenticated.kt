package cn.qualazo.logto

/** Access token for the given argument when authenticated; persists the credentials afterwards. */
internal suspend fun LogtoNativeAuthModule.accessTokenIfAuthenticated(resource: String?): String? {
    if (!requireClient().isAuthenticated()) return null
    val token = getAccessToken(resource)
    // Persisting happens only after getAccessToken returns; if it throws, nothing is persisted.
    requireClient().persistCredentials()
    return token.token
}
