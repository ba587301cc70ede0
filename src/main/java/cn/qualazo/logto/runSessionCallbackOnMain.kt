/*
 * Runs handleSessionCallback with the given uri and state on the main dispatcher, returning its
 * result.
 */
package cn.qualazo.logto

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun LogtoNativeAuthModule.runSessionCallbackOnMain(uri: String, state: String): Any? {
    return withContext(Dispatchers.Main) { handleSessionCallback(uri, state) }
}
