/*
 * Forwards the tile source string, null included, unchanged to the map view.
 */
package expo.modules.dailysyncnativemap

object SetTileSource : (DailySyncNativeMapView, String?) -> Unit {
  override operator fun invoke(view: DailySyncNativeMapView, value: String?) {
    view.setTileSource(value)
  }
}
