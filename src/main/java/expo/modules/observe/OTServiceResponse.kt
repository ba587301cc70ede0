/*
 * Serializable response whose optional partialSuccess field defaults to null when the decoded
 * input omits it.
 */
package expo.modules.observe

import kotlinx.serialization.Serializable

@Serializable
data class OTServiceResponse(
  val partialSuccess: OTPartialSuccess? = null,
)
