/*
 * Decides which heatmap tile bytes to upload and whether an uploaded mesh matches what the camera
 * needs. selectTiles picks up to 64 target tiles and pads the result with already uploaded ones.
 * The other checks compare mesh snapshots field by field or as whole values, and the camera checks
 * also require a zoom for which supports3D holds.
 */
package expo.modules.dailysyncnativemap

object HeatmapViewportReadiness {
  private const val MAX_SELECTED_TILES = 64

  fun selectTiles(
    target: List<HeatmapTile>,
    available: Map<String, ByteArray>,
    uploaded: Map<String, ByteArray>,
  ): Map<String, ByteArray> {
    val selected = LinkedHashMap<String, ByteArray>()
    for (tile in target) {
      // A tile whose key is in neither map is skipped; bytes in available take precedence over
      // uploaded bytes.
      val bytes = available[tile.key] ?: uploaded[tile.key] ?: continue
      if (selected.size == MAX_SELECTED_TILES) break
      selected[tile.key] = bytes
    }
    // Full coverage of a non-empty target returns without padding; for example, 3 target tiles
    // that are all found give a 3-entry map.
    if (target.isNotEmpty() && selected.size == target.size) return selected
    // Fill remaining slots with already uploaded tiles so coverage does not drop
    for ((key, value) in uploaded) {
      if (selected.size == MAX_SELECTED_TILES) break
      if (!selected.containsKey(key)) selected[key] = value
    }
    return selected
  }

  /**
   * Compares only generation, scope and the two revisions, not keys, so snapshots holding
   * different tile sets can still match.
   */
  fun isSameResources(uploaded: HeatmapMeshSnapshot?, required: HeatmapMeshSnapshot): Boolean =
    uploaded != null && uploaded.generation == required.generation &&
      uploaded.scope == required.scope &&
      uploaded.configurationRevision == required.configurationRevision &&
      uploaded.gpuResourceRevision == required.gpuResourceRevision

  fun isCompatible(uploaded: HeatmapMeshSnapshot?, required: HeatmapMeshSnapshot): Boolean =
    uploaded != null && uploaded.scope.isNotEmpty() &&
      uploaded.keys.isNotEmpty() && isSameResources(uploaded, required)

  fun retainForCamera(
    uploaded: HeatmapMeshSnapshot?,
    required: HeatmapMeshSnapshot,
    previous: HeatmapViewportInput?,
    current: HeatmapViewportInput?,
    wasReady: Boolean,
    retained: Boolean,
    accepted: Boolean = false,
  ): Boolean {
    // The mesh is kept across a camera change only if zoom still supports 3D, the mesh is
    // compatible and viewport height is unchanged; any earlier ready, retained or accepted state
    // then carries over.
    if (current != null && HeatmapViewport.supports3D(current.zoom) &&
      isCompatible(uploaded, required) && previous != null &&
      previous.viewportHeight == current.viewportHeight
    ) {
      return wasReady || retained || accepted
    }
    return false
  }

  /**
   * Stricter than isCompatible: it needs full snapshot equality plus complete tiles.
   */
  fun coversCamera(
    uploaded: HeatmapMeshSnapshot?,
    required: HeatmapMeshSnapshot,
    input: HeatmapViewportInput,
    tilesComplete: Boolean,
  ): Boolean =
    uploaded != null && uploaded == required &&
      required.scope.isNotEmpty() && required.keys.isNotEmpty() &&
      tilesComplete && HeatmapViewport.supports3D(input.zoom)

  /**
   * Also requires an active caller with no plan pending, but no zoom check.
   */
  fun isReady(
    uploaded: HeatmapMeshSnapshot?,
    required: HeatmapMeshSnapshot,
    active: Boolean,
    planningPending: Boolean,
    tilesComplete: Boolean,
  ): Boolean =
    active && !planningPending && tilesComplete && required.scope.isNotEmpty() &&
      required.keys.isNotEmpty() && uploaded == required
}
