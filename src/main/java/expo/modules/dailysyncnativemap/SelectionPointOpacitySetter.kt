/*
 * Sets selection point opacity on the view, substituting 0.0 when no value is given.
 */
package expo.modules.dailysyncnativemap

internal object SelectionPointOpacitySetter : (DailySyncNativeMapView, Double?) -> Unit {
  override fun invoke(view: DailySyncNativeMapView, value: Double?) = view.setSelectionPointOpacity(value ?: 0.0)
}
