/*
 * Fetches user info from the client and returns it converted by toMap, or null when the client is
 * not authenticated.
 */
package cn.qualazo.logto

import io.logto.sdk.android.completion.Completion
import io.logto.sdk.android.exception.LogtoException
import io.logto.sdk.core.type.UserInfoResponse

internal suspend fun LogtoNativeAuthModule.userInfoMap(): Any? {
    if (!requireClient().isAuthenticated()) return null
    // The callback-style fetchUserInfo receives its completion from awaitResult.
    val userInfo: UserInfoResponse = awaitResult { completion: Completion<LogtoException, UserInfoResponse> ->
        requireClient().fetchUserInfo(completion)
    }
    return toMap(userInfo)
}
