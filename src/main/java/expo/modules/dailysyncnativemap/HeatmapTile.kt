/*
 * Holds tile coordinates and derives a string key; x=3, y=5 gives "14-3-5".
 */
package expo.modules.dailysyncnativemap

data class HeatmapTile(
  val x: Int,
  val y: Int,
) {
  val key = "14-$x-$y"
}
