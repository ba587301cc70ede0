// Stand-in for the Logto SDK core's ID token claims.
package io.logto.sdk.core.type

data class IdTokenClaims(
  val iss: String,
  val sub: String,
  val aud: String,
  val exp: Long,
  val iat: Long,
  val authTime: Long,
  val username: String?,
)
