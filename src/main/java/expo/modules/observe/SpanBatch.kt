/*
 * Holds one Event together with the list of OTSpan values grouped under it.
 */
package expo.modules.observe

internal data class SpanBatch(
  val event: Event,
  val spans: List<OTSpan>,
)
