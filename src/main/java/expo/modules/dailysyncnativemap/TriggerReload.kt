/*
 * Reloads the map whenever any non-null number arrives, and the number itself is ignored.
 */
package expo.modules.dailysyncnativemap

object TriggerReload : (DailySyncNativeMapView, Int?) -> Unit {
  override operator fun invoke(view: DailySyncNativeMapView, value: Int?) {
    if (value != null) {
      view.triggerReload()
    }
  }
}
