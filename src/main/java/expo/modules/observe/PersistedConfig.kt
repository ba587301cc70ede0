package expo.modules.observe

import kotlinx.serialization.Serializable

/**
 * User-facing config persisted as JSON. Every field is optional and defaults
 * to null when absent.
 */
@Serializable
internal data class PersistedConfig(
  val dispatchingEnabled: Boolean? = null,
  val dispatchInDebug: Boolean? = null,
  val sampleRate: Double? = null,
)
