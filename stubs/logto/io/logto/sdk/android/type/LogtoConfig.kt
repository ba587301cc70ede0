// Stand-in for the Logto Android SDK's client configuration.
package io.logto.sdk.android.type

class LogtoConfig(
  val endpoint: String,
  val appId: String,
  val scopes: List<String>?,
  val resources: List<String>?,
  usingPersistStorage: Boolean,
)
