/*
 * Awaits the client's sign-out through an empty completion, then clears persisted credentials in
 * finally, whether or not sign-out throws; private, so only this file can call it.
 */
package cn.qualazo.logto

import io.logto.sdk.android.completion.EmptyCompletion
import io.logto.sdk.android.exception.LogtoException

private suspend fun LogtoNativeAuthModule.clearCredentialsAfterEmptyAwaitSecond() {
    try {
        awaitEmpty(true) { completion: EmptyCompletion<LogtoException> ->
            requireClient().signOut(completion)
        }
    } finally {
        requireClient().clearPersistedCredentials()
    }
}
