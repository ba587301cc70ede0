/*
 * Serializable data class that pairs one OTScope with the list of OTSpan values grouped under it.
 */
package expo.modules.observe

import kotlinx.serialization.Serializable

@Serializable
data class OTScopeSpans(
  val scope: OTScope,
  val spans: List<OTSpan>,
)
