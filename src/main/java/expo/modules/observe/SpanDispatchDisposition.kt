/*
 * Lists the actions spanDispatchDisposition picks from a dispatch result.
 */
package expo.modules.observe

internal enum class SpanDispatchDisposition {
  DELETE_AND_CONTINUE,
  KEEP_AND_STOP,
  /**
   * Chosen only for PayloadTooLarge with chunkCount above one.
   */
  HALVE_AND_RETRY,
}
