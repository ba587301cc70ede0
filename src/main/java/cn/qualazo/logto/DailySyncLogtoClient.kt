/*
 * Extends the Logto client so its ID and refresh tokens can be seeded, read out, hydrated and
 * saved through LogtoCredentialStorage. Two constructor flags decide this. One controls whether
 * the encrypted file is read at startup. The other controls whether persistCredentials writes
 * anything.
 */
package cn.qualazo.logto

import android.app.Application
import io.logto.sdk.android.LogtoClient
import io.logto.sdk.android.type.LogtoConfig

internal class DailySyncLogtoClient(
    config: LogtoConfig,
    application: Application,
    private val sharedCredentialStorage: Boolean,
    loadLegacyCredentials: Boolean,
) : LogtoClient(config = config, application = application) {
    private val credentialStorage = LogtoCredentialStorage(application, config.appId)

    init {
        // With shared storage on and legacy loading off, nothing is read. With both on, a corrupt
        // file makes read throw instead of being deleted.
        val credentials = if (sharedCredentialStorage && !loadLegacyCredentials) {
            null
        } else {
            credentialStorage.read(strict = sharedCredentialStorage)
        }
        if (credentials != null) {
            idToken = credentials.idToken
            refreshToken = credentials.refreshToken
        }
    }

    fun rawIdToken(): String? = idToken

    fun credentialSnapshot(): Map<String, String?> {
        return mapOf("idToken" to idToken, "refreshToken" to refreshToken)
    }

    fun hydrateCredentials(nextIdToken: String?, nextRefreshToken: String?) {
        // Cached access tokens are dropped so none from the replaced credentials remain.
        accessTokenMap.clear()
        idToken = nextIdToken
        refreshToken = nextRefreshToken
    }

    fun persistCredentials() {
        // With shared storage, the file is never written, though clearPersistedCredentials still
        // deletes it.
        if (!sharedCredentialStorage) {
            credentialStorage.write(idToken, refreshToken)
        }
    }

    fun clearPersistedCredentials() {
        credentialStorage.clear()
    }
}
