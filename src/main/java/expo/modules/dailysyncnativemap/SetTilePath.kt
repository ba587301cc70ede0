/*
 * Forwards the tile path string, null included, unchanged to the map view.
 */
package expo.modules.dailysyncnativemap

object SetTilePath : (DailySyncNativeMapView, String?) -> Unit {
  override operator fun invoke(view: DailySyncNativeMapView, value: String?) {
    view.setTilePath(value)
  }
}
