/*
 * Bundles one mesh snapshot with tile bytes keyed by string and presentation flags.
 */
package expo.modules.dailysyncnativemap

data class HeatmapMeshBuild(
    val snapshot: HeatmapMeshSnapshot,
    val tiles: Map<String, ByteArray>,
    val completeTarget: Boolean,
    val inheritsPresentation: Boolean,
    val presentationRevision: Long,
)
