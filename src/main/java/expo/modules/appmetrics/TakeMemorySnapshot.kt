/*
 * Forwards to the memory metrics manager with the optional snapshot name and returns its result
 * unchanged.
 */
package expo.modules.appmetrics

internal suspend fun AppMetricsModule.takeMemorySnapshot(name: String?) =
    memoryMetricsManager.takeMemorySnapshot(name)
