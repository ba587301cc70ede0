/*
 * Immutable record of the generation, scope, keys and revisions behind one mesh.
 */
package expo.modules.dailysyncnativemap

data class HeatmapMeshSnapshot(
    val generation: Long,
    val scope: String,
    val keys: Set<String>,
    val configurationRevision: Long,
    val demZoom: Int,
    val gpuResourceRevision: Long,
)
