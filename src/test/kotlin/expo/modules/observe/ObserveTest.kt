/*
 * Checks two things in the span export code: how spanDispatchDisposition turns each dispatch
 * result into an action on the sent spans, and how the persisted config and service response types
 * round-trip through kotlinx.serialization's default Json.
 */
package expo.modules.observe

import kotlinx.serialization.SerializationException
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ObserveTest {
  @Test
  fun eachDispatchResultDecidesWhatHappensToTheSentSpans() {
    // The response reports two rejected spans, yet the test expects a partial success to delete
    // the batch and continue like a full success.
    val response = OTServiceResponse(OTPartialSuccess(rejectedSpans = 2))
    // Expected dispositions in the order of the calls below. PayloadTooLarge halves and retries
    // with 2 spans but deletes and continues with 1, since a single span cannot be split.
    assertEquals(
      listOf(
        SpanDispatchDisposition.DELETE_AND_CONTINUE,
        SpanDispatchDisposition.DELETE_AND_CONTINUE,
        SpanDispatchDisposition.KEEP_AND_STOP,
        SpanDispatchDisposition.DELETE_AND_CONTINUE,
        SpanDispatchDisposition.HALVE_AND_RETRY,
        SpanDispatchDisposition.DELETE_AND_CONTINUE,
      ),
      listOf(
        spanDispatchDisposition(DispatchResult.Success, 1),
        spanDispatchDisposition(DispatchResult.PartialSuccess(response), 1),
        spanDispatchDisposition(DispatchResult.RetryableFailure(503), 3),
        spanDispatchDisposition(DispatchResult.NonRetryableFailure(400), 3),
        spanDispatchDisposition(DispatchResult.PayloadTooLarge, 2),
        spanDispatchDisposition(DispatchResult.PayloadTooLarge, 1),
      )
    )
  }

  @Test
  fun persistedAndResponseTypesReadAndWriteJson() {
    // Decoding "{}" only works if every PersistedConfig field has a default, and the result must
    // equal the no-argument instance.
    assertEquals(PersistedConfig(), Json.decodeFromString<PersistedConfig>("{}"))
    val config = PersistedConfig(dispatchingEnabled = true, sampleRate = 0.5)
    assertEquals(config, Json.decodeFromString<PersistedConfig>(Json.encodeToString(config)))
    assertEquals(PersistedBundleDefaults("production", false), Json.decodeFromString<PersistedBundleDefaults>("""{"environment":"production","isJsDev":false}"""))
    // isJsDev has no default, so a payload without it must fail to decode rather than fall back.
    assertThrows(SerializationException::class.java) { Json.decodeFromString<PersistedBundleDefaults>("""{"environment":"production"}""") }
    assertEquals(OTServiceResponse(), Json.decodeFromString<OTServiceResponse>("{}"))
    val spans = OTScopeSpans(OTScope("expo-observe", "1.0"), listOf(OTSpan("t1", "s1", "load", 1, 2)))
    assertEquals(spans, Json.decodeFromString<OTScopeSpans>(Json.encodeToString(spans)))
  }
}
