/*
 * Persists an ID and refresh token pair as an AES-GCM encrypted file, keyed by a Keystore key
 * under an alias derived from the app ID. write builds JSON, encrypts it with a fresh IV and swaps
 * it in through a temporary file. read reverses this. Depending on strict, unreadable data either
 * raises a CodedException or is deleted. cipher and getOrCreateKey serve both paths and create the
 * key on first use.
 */
package cn.qualazo.logto

import android.app.Application
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import expo.modules.kotlin.exception.CodedException
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

/**
 * Stores the Logto ID and refresh tokens in a file excluded from backups,
 * encrypted with an AES-GCM key kept in the Android Keystore.
 */
internal class LogtoCredentialStorage(
    private val application: Application,
    appId: String,
) {
    /**
     * Unsigned hex of the app ID's hash: a hash of -1 becomes 4294967295, then "ffffffff". It
     * names both the key alias and the file.
     */
    private val storageId = appId.hashCode().toUInt().toString(16)
    private val keyAlias = "dailysync.logto.$storageId"
    private val credentialFile = File(
        application.noBackupFilesDir,
        "logto-$storageId.credentials"
    )

    fun read(strict: Boolean = false): LogtoCredentials? {
        if (!credentialFile.exists()) return null

        // The layout is the IV length as a 4-byte int, then the IV, then the ciphertext length as
        // a 4-byte int, then the ciphertext, matching what write emits.
        return try {
            DataInputStream(credentialFile.inputStream().buffered()).use { input ->
                val ivLength = input.readInt()
                check(ivLength in 12..32) { "Invalid Logto credential IV." }
                val iv = ByteArray(ivLength).also(input::readFully)
                val ciphertextLength = input.readInt()
                // 1_048_576 bytes is 1 MiB; the bound keeps a corrupt length from driving a huge
                // allocation.
                check(ciphertextLength in 1..1_048_576) {
                    "Invalid Logto credential size."
                }
                val ciphertext = ByteArray(ciphertextLength).also(input::readFully)
                // GCM checks its 128-bit tag here, so a tampered file or a regenerated key throws
                // and lands in the catch.
                val plaintext = cipher(Cipher.DECRYPT_MODE, iv).doFinal(ciphertext)
                val credentials = JSONObject(String(plaintext, Charsets.UTF_8))
                LogtoCredentials(
                    idToken = credentials.getString("idToken"),
                    refreshToken = credentials.getString("refreshToken"),
                )
            }
        } catch (error: Exception) {
            // Strict callers get the failure raised and the file kept; otherwise the file is
            // deleted and null returned.
            if (strict) {
                throw CodedException(
                    "ERR_LOGTO_CREDENTIAL_STORAGE",
                    "Logto credential storage is unavailable.",
                    null
                )
            }

            // Discard credentials that can no longer be read or decrypted.
            clear()
            null
        }
    }

    fun write(idToken: String?, refreshToken: String?) {
        // A missing or blank token deletes the stored file instead of saving a partial pair.
        if (idToken.isNullOrBlank() || refreshToken.isNullOrBlank()) {
            clear()
            return
        }

        val plaintext = JSONObject()
            .put("idToken", idToken)
            .put("refreshToken", refreshToken)
            .toString()
            .toByteArray(Charsets.UTF_8)
        // No IV is passed for encryption, so the cipher generates one; its size and bytes are read
        // back from cipher.iv for the header.
        val cipher = cipher(Cipher.ENCRYPT_MODE)
        val ciphertext = cipher.doFinal(plaintext)

        // Replace the blob only after the new credential is fully written.
        val temporaryFile = File(
            credentialFile.parentFile,
            "${credentialFile.name}.tmp"
        )
        try {
            DataOutputStream(temporaryFile.outputStream().buffered()).use { output ->
                output.writeInt(cipher.iv.size)
                output.write(cipher.iv)
                output.writeInt(ciphertext.size)
                output.write(ciphertext)
            }
            check(temporaryFile.renameTo(credentialFile)) {
                "Unable to persist Logto credentials."
            }
        } finally {
            // Runs after a failed write or rename so no stray temporary file remains; after a
            // successful rename it no longer exists.
            if (temporaryFile.exists()) {
                temporaryFile.delete()
            }
        }
    }

    /**
     * A missing file is a no-op, while a file that cannot be deleted raises the same storage error
     * as a strict read.
     */
    fun clear() {
        if (credentialFile.exists() && !credentialFile.delete()) {
            throw CodedException(
                "ERR_LOGTO_CREDENTIAL_STORAGE",
                "Logto credential storage is unavailable.",
                null
            )
        }
    }

    private fun cipher(mode: Int, iv: ByteArray? = null): Cipher {
        return Cipher.getInstance("AES/GCM/NoPadding").apply {
            when (mode) {
                Cipher.ENCRYPT_MODE -> init(mode, getOrCreateKey())
                else -> init(
                    mode,
                    getOrCreateKey(),
                    GCMParameterSpec(128, requireNotNull(iv))
                )
            }
        }
    }

    private fun getOrCreateKey(): SecretKey {
        // load(null) is needed before the Android Keystore can be queried; reusing the key under
        // the alias keeps earlier files decryptable.
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(keyAlias, null) as? SecretKey)?.let { return it }

        val keyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore"
        )
        keyGenerator.init(
            KeyGenParameterSpec.Builder(
                keyAlias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
        )
        return keyGenerator.generateKey()
    }
}
