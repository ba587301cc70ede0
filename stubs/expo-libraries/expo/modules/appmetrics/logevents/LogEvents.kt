// Stand-in for expo-app-metrics' log event types: OpenTelemetry severity numbers and the
// attributes kept for a log (string, number and boolean values; others are dropped and counted).
package expo.modules.appmetrics.logevents

enum class Severity(val rawValue: Int) { TRACE(1), DEBUG(5), INFO(9), WARN(13), ERROR(17), FATAL(21) }

class SanitizedLogAttributes(val attributes: Map<String, Any>, val droppedCount: Int) {
  companion object {
    fun from(attributes: Map<String, Any?>?): SanitizedLogAttributes {
      val kept = attributes.orEmpty().filterValues { it is String || it is Number || it is Boolean }
      @Suppress("UNCHECKED_CAST")
      return SanitizedLogAttributes(kept as Map<String, Any>, attributes.orEmpty().size - kept.size)
    }
  }
}
