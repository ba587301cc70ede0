/*
 * Sets up storage for network request traces tied to the main session and hands it to the shared
 * network monitor.
 */
package expo.modules.appmetrics

import expo.modules.appmetrics.networkrequests.NetworkRequestMonitor
import expo.modules.appmetrics.networkrequests.NetworkRequestPersistence
import expo.modules.appmetrics.storage.MetricsDatabase

internal suspend fun AppMetricsModule.installNetworkMonitor() {
  // Suspends until the main session is stored, so the persistence created below uses a session id
  // that already exists.
  mainSession.awaitSessionPersisted()
  val persistence = NetworkRequestPersistence(
    database = MetricsDatabase.getDatabase(context),
    scope = scope,
    configuration = AppMetricsPreferences.getNetworkTracesConfiguration(context),
    sessionId = mainSession.sessionId,
  )
  // setNetworkConfiguration updates this reference and does nothing while it is still null.
  networkRequestPersistence = persistence
  NetworkRequestMonitor.shared.installPersistence(persistence)
}
