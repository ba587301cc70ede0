/*
 * Applies a center coordinate list to the view, skipping the call entirely when the list is null.
 */
package expo.modules.dailysyncnativemap

internal object CenterCoordinateSetter : (DailySyncNativeMapView, List<Double>?) -> Unit {
  override fun invoke(view: DailySyncNativeMapView, value: List<Double>?) {
    value?.let { view.setCenterCoordinate(it) }
  }
}
