package cn.qualazo.logto

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun LogtoNativeAuthModule.runSessionCallbackOnMain(os: Array<out Any>): Any? {
    // Expects the uri at index 0 and the state at index 1; non-String values throw
    // ClassCastException.
    val state = os[1] as String
    val uri = os[0] as String
    return withContext(Dispatchers.Main) { handleSessionCallback(uri, state) }
}
