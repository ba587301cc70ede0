// Stand-in for expo-app-metrics' network request monitoring: the process-wide monitor hands each
// finished request to the installed persistence, which records it as a metric of its session
// while its configuration enables tracing.
package expo.modules.appmetrics.networkrequests

import expo.modules.appmetrics.storage.Metric
import expo.modules.appmetrics.storage.MetricsDatabase
import expo.modules.appmetrics.storage.SessionManager
import expo.modules.appmetrics.utils.TimeUtils
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class NetworkTracesConfiguration : Record {
  @Field var enabled = false
  @Field var ignoredUrls: List<String> = emptyList()
}

fun interface NetworkRequestObserver {
  fun onRequestFinished(url: String, method: String, statusCode: Int, durationMs: Double)
}

class NetworkRequestPersistence(
  database: MetricsDatabase,
  private val scope: CoroutineScope,
  configuration: NetworkTracesConfiguration,
  private val sessionId: String,
) : NetworkRequestObserver {
  private val sessions = SessionManager(database)

  @Volatile
  var configuration = configuration
    private set

  fun setConfiguration(configuration: NetworkTracesConfiguration) {
    this.configuration = configuration
  }

  override fun onRequestFinished(url: String, method: String, statusCode: Int, durationMs: Double) {
    val current = configuration
    if (!current.enabled || current.ignoredUrls.any(url::startsWith)) return
    scope.launch {
      sessions.addMetrics(listOf(Metric(sessionId, "network.$method $statusCode", durationMs, TimeUtils.currentTimestampInISOFormat)))
    }
  }
}

class NetworkRequestMonitor private constructor() : NetworkRequestObserver {
  @Volatile
  private var persistence: NetworkRequestPersistence? = null

  fun installPersistence(persistence: NetworkRequestPersistence) {
    this.persistence = persistence
  }

  override fun onRequestFinished(url: String, method: String, statusCode: Int, durationMs: Double) {
    persistence?.onRequestFinished(url, method, statusCode, durationMs)
  }

  companion object {
    val shared = NetworkRequestMonitor()
  }
}
