/*
 * Signs the current client out by handing signOut a completion inside awaitEmpty.
 */
package cn.qualazo.logto

import io.logto.sdk.android.completion.EmptyCompletion
import io.logto.sdk.android.exception.LogtoException

internal suspend fun LogtoNativeAuthModule.clearCredentialsAfterEmptyAwait() {
    try {
        awaitEmpty(true) { completion: EmptyCompletion<LogtoException> ->
            requireClient().signOut(completion)
        }
    } finally {
        // Running in finally means stored credentials are cleared even when sign-out throws.
        requireClient().clearPersistedCredentials()
    }
}
