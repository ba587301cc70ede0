// Stand-in for expo-app-metrics' network request monitoring: the process-wide monitor keeps the
// installed persistence, which holds the tracing configuration it was last given. The app makes no
// requests through the monitor here, so nothing is recorded.
package expo.modules.appmetrics.networkrequests

import expo.modules.appmetrics.storage.MetricsDatabase
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import kotlinx.coroutines.CoroutineScope

class NetworkTracesConfiguration : Record {
  @Field var enabled = false
  @Field var ignoredUrls: List<String> = emptyList()
}

interface NetworkRequestObserver

class NetworkRequestPersistence(
  database: MetricsDatabase,
  scope: CoroutineScope,
  configuration: NetworkTracesConfiguration,
  sessionId: String,
) : NetworkRequestObserver {
  @Volatile
  var configuration = configuration
    private set

  fun setConfiguration(configuration: NetworkTracesConfiguration) {
    this.configuration = configuration
  }
}

class NetworkRequestMonitor private constructor() : NetworkRequestObserver {
  @Volatile
  private var persistence: NetworkRequestPersistence? = null

  fun installPersistence(persistence: NetworkRequestPersistence) {
    this.persistence = persistence
  }

  companion object {
    val shared = NetworkRequestMonitor()
  }
}
