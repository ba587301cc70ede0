/*
 * Bundles planned tiles and a coverage flag, precomputing a set of their keys.
 */
package expo.modules.dailysyncnativemap

data class HeatmapViewportPlan(val tiles: List<HeatmapTile>, val coverageComplete: Boolean = true) { val keys: Set<String> = HashSet<String>(tiles.size).apply { tiles.forEach { add(it.key) } } }
