package expo.modules.observe

import kotlinx.serialization.Serializable

/**
 * Bundle defaults persisted as JSON; both fields are required when decoding.
 */
@Serializable
internal data class PersistedBundleDefaults(
  val environment: String,
  val isJsDev: Boolean,
)
