/*
 * Pairs a non-null ID token with its refresh token, as returned by storage reads.
 */
package cn.qualazo.logto

internal data class LogtoCredentials(val idToken: String, val refreshToken: String)
