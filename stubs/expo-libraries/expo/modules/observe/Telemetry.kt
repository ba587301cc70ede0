// Stand-in for expo-observe's telemetry types (Expo's package needs its native runtime and is not
// built here): the OpenTelemetry scope, span and partial-success shapes its persisted and response
// types hold, the event a span batch belongs to, and the outcomes of one dispatch.
package expo.modules.observe

import kotlinx.serialization.Serializable

@Serializable
data class OTScope(val name: String, val version: String? = null)

@Serializable
data class OTSpan(
  val traceId: String,
  val spanId: String,
  val name: String,
  val startTimeUnixNano: Long,
  val endTimeUnixNano: Long,
)

@Serializable
data class OTPartialSuccess(val rejectedSpans: Long? = null, val errorMessage: String? = null)

internal data class Event(val id: Long, val name: String)

internal sealed class DispatchResult {
  object Success : DispatchResult()

  data class PartialSuccess(val response: OTServiceResponse) : DispatchResult()

  data class RetryableFailure(val statusCode: Int) : DispatchResult()

  data class NonRetryableFailure(val statusCode: Int) : DispatchResult()

  object PayloadTooLarge : DispatchResult()
}
