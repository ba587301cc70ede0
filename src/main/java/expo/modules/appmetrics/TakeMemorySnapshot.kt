package expo.modules.appmetrics

/**
 * Reads only args[0]; an empty array or a non-String value throws.
 */
internal suspend fun AppMetricsModule.takeMemorySnapshotFromArgs(args: Array<Any?>) =
    memoryMetricsManager.takeMemorySnapshot(args[0] as String?)
