/*
 * Forwards a destroy event to the map view's own onDestroy method.
 */
package expo.modules.dailysyncnativemap

object OnDestroyViewAction : (DailySyncNativeMapView) -> Unit {
  override operator fun invoke(view: DailySyncNativeMapView) {
    view.onDestroy()
  }
}
