/*
 * Replaces the network traces configuration on the current persistence; it is ignored before
 * installNetworkMonitor runs.
 */
package expo.modules.appmetrics

import expo.modules.appmetrics.networkrequests.NetworkTracesConfiguration

internal suspend fun AppMetricsModule.setNetworkConfiguration(configuration: NetworkTracesConfiguration) {
  networkRequestPersistence?.setConfiguration(configuration)
}
