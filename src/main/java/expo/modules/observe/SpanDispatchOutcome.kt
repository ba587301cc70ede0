package expo.modules.observe

/**
 * Maps a dispatch result to what should happen with the sent spans. An
 * oversized payload is split again only while it still has more than one chunk.
 */
internal fun spanDispatchDisposition(
  result: DispatchResult,
  chunkCount: Int,
): SpanDispatchDisposition =
  when (result) {
    // Partial success counts as success, so those spans are deleted too.
    DispatchResult.Success,
    is DispatchResult.PartialSuccess,
    -> SpanDispatchDisposition.DELETE_AND_CONTINUE
    is DispatchResult.RetryableFailure -> SpanDispatchDisposition.KEEP_AND_STOP
    is DispatchResult.NonRetryableFailure -> SpanDispatchDisposition.DELETE_AND_CONTINUE
    DispatchResult.PayloadTooLarge ->
      if (chunkCount > 1) {
        SpanDispatchDisposition.HALVE_AND_RETRY
      } else {
        // A single chunk cannot be halved again, so it is dropped instead.
        SpanDispatchDisposition.DELETE_AND_CONTINUE
      }
  }
