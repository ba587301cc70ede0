/*
 * Fetches the ID token claims through a completion wrapped by awaitResult and returns them
 * converted by toMap.
 */
package cn.qualazo.logto

import io.logto.sdk.android.completion.Completion
import io.logto.sdk.android.exception.LogtoException
import io.logto.sdk.core.type.IdTokenClaims

internal suspend fun LogtoNativeAuthModule.idTokenClaimsMap(): Any? {
    // Returning null early skips the client call when the client reports no authentication.
    if (!requireClient().isAuthenticated()) return null
    val claims: IdTokenClaims = awaitResult { completion: Completion<LogtoException, IdTokenClaims> ->
        requireClient().getIdTokenClaims(completion)
    }
    return toMap(claims)
}
